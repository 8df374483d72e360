/*
 * Backs the notifications ListView, showing each entry's title and caption in a notification_item
 * row. Rows are inflated only when no convertView is supplied and are otherwise reused, and the
 * list overload of add appends entries one at a time through ArrayAdapter's own add.
 */
package life.axis.axisblinds.notifications;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import life.axis.axisblinds.R;

public class NotificationsAdapter extends ArrayAdapter<Notifications> {

    /**
     * Used to fetch the resources for each row's text.
     */
    private Context context;

    public NotificationsAdapter(Context context, int textViewResId) {
        super(context, textViewResId);
        this.context = context;
    }

    /**
     * Appends in list order; a null list throws, so callers check for null first, as
     * showNotifications does.
     */
    public void add(ArrayList<Notifications> list) {
        for(Notifications notifications: list) {
            add(notifications);
        }
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.notification_item, null);
        }

        final Notifications notification = super.getItem(position);

        // Each view is null-checked, so a row layout lacking one of them still fills the others.
        ImageView imageSymbol = convertView.findViewById(R.id.image_notifSymbol);
        TextView textTitle = convertView.findViewById(R.id.text_notifTitle);
        TextView textDescription = convertView.findViewById(R.id.text_notifDescription);

        if (imageSymbol != null) {
            imageSymbol.setImageResource(notification.getIconRes());
        }

        if (textTitle != null) {
            textTitle.setText(notification.getTitle(context.getResources()));
        }

        if (textDescription != null) {
            textDescription.setText(notification.getCaption(context.getResources()));
        }

        // Tags the row with its current position, for example pos3 for the fourth entry; a reused
        // row is retagged with its new position.
        convertView.setTag("pos"+position);

        return convertView;
    }
}
