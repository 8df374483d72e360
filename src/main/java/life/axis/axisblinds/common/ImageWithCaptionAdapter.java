/*
 * Backs a grid or list of picture-and-caption tiles with an ArrayAdapter of ImageWithCaption
 * items, built from a ready list or from parallel image and caption resource arrays. getView fills
 * each tile's caption, image and check mark. For layouts that have a check icon, it then replaces
 * the image with one picked by position from two fixed four-entry arrays, depending on the item's
 * selection.
 */
package life.axis.axisblinds.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import life.axis.axisblinds.R;
import life.axis.axisblinds.otaServer.Constants;

public class ImageWithCaptionAdapter extends ArrayAdapter<ImageWithCaption> {

    private int layoutResId;

    /**
     * Both arrays are indexed by adapter position, so in layouts with icon_check the position must
     * be below 4 or the lookup throws ArrayIndexOutOfBoundsException.
     */
    private final int[] imagesResourceIdNotSelected = new int[]{
            R.drawable.ic_rollershades_setup_notselected,
            R.drawable.ic_verticalblinds_setupic_rollershades_setup_notselected,
            R.drawable.ic_curtains_setup_notselected,
            R.drawable.ic_romanshades_setup_notselected,
    };

    private final int[] imagesResourceIdSelected = new int[]{
            R.drawable.ic_rollershades_setup_selected,
            R.drawable.ic_verticalblinds_setup_selected,
            R.drawable.ic_curtains_setup_selected,
            R.drawable.ic_romanshades_setup_selected,
    };

        public ImageWithCaptionAdapter(Context context, int layoutResourceId, List<ImageWithCaption> data) {
        super(context, layoutResourceId, data);
        this.layoutResId = layoutResourceId;
    }

    public ImageWithCaptionAdapter(Context context, int layoutResId, int[] imageArray, int[] captionArray) {
        super(context, layoutResId);

        this.layoutResId = layoutResId;

        // Pairs the arrays index by index and stops at the shorter one: 4 images and 3 captions
        // give 3 items, and the fourth image is dropped.
        ArrayList<ImageWithCaption> imageWithCaptions = new ArrayList<>();
        int total;
        if (imageArray.length > captionArray.length) {
            total = captionArray.length;
        }
        else {
            total = imageArray.length;
        }
        for (int index = 0; total > index; ++index) {
            super.add(new ImageWithCaption(imageArray[index], captionArray[index]));
        }
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A recycled view keeps what the previous item set, so each field below is rewritten,
        // except the image when its id is 0.
        if (v == null) {
            // getting an instance of the LayoutInflater class.
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(layoutResId, null);
        }
        ImageWithCaption imageWithCaption = super.getItem(position);
        if (imageWithCaption != null) {
            TextView textView = v.findViewById(R.id.text_caption);
            ImageView imageView = v.findViewById(R.id.image_item);
            ImageView checkView = v.findViewById(R.id.icon_check);
            RelativeLayout layout = v.findViewById(R.id.image_caption_layout);

            if (layout != null) {
                ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
                // Each tile is half of Constants.getScreenWidth() tall, e.g. a width of 1080 gives
                // 540.
                layoutParams.height = Constants.getScreenWidth() / 2;
            }
            if (textView != null) {
                int textID = imageWithCaption.getCaptionRes();
                // A caption id of 0 means no caption, so the unknown string is shown instead.
                if (textID != 0) {
                    textView.setText(textID);
                }
                else  {
                    textView.setText(R.string.unknown);
                }
            }
            if (imageView != null) {
                int imageId = imageWithCaption.getImageRes();
                if (imageId != 0) {
                    imageView.setImageResource(imageId);
                }
            }
            // When a check icon exists, the selection state overrides the image set above and
            // picks the text color. Selected shows the check, takes its picture from the
            // NotSelected array and uses gray text. Unselected hides the check with INVISIBLE so
            // the tile keeps its size.
            if (checkView != null) {
                if (imageWithCaption.isSelected()) {
                    checkView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(imagesResourceIdNotSelected[position]);
                    textView.setTextColor(getContext().getResources().getColor(R.color.selected_text_gray));
                }
                else {
                    checkView.setVisibility(View.INVISIBLE);
                    imageView.setImageResource(imagesResourceIdSelected[position]);
                    textView.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));
                }
            }
        }
        return v;
    }
}
