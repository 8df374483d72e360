/*
 * Supplies the pages of a swipeable installation guide. Each of the seven positions pairs one
 * drawable, shown in a GIF-capable image view, with one step description string. For each page the
 * pager asks for, instantiateItem inflates installation_fragment and fills it from the two
 * parallel arrays by position. It then adds the page to the container and returns the view itself
 * as the page key, which isViewFromObject compares by identity and destroyItem removes again. The
 * container seen most recently is kept in cont and reused on removal.
 */
package life.axis.axisblinds.onBoarding.installation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

import life.axis.axisblinds.R;

import pl.droidsonroids.gif.GifImageView;

public class installationPagerAdapter extends PagerAdapter {
    Context mContext;
    LayoutInflater mLayoutInflater;
    /**
     * Page images in display order. Its length sets the page count, so descriptions needs at least
     * as many entries at the same indices.
     */
    int mResources[] = {
            R.drawable.img_gearkit,
            R.drawable.installation1,
            R.drawable.installation2,
            R.drawable.installation3,
            R.drawable.installation4,
            R.drawable.installation5,
            R.drawable.installation6
    };
    int descriptions[] = {
            R.string.step1_installation,
            R.string.step2_installation,
            R.string.step3_installation,
            R.string.step4_installation,
            R.string.step5_installation,
            R.string.step6_installation,
            R.string.step7_installation
    };
    List<ViewGroup> drawables = new ArrayList<>();
    /**
     * Container passed to the latest instantiateItem call; destroyItem removes pages from this one
     * rather than from its own argument.
     */
    ViewGroup cont;

    public installationPagerAdapter(Context context) {
        mContext = context;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    @Override
    public int getCount() {
        return mResources.length;
    }
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page key is the inflated root view itself, so identity comparison is enough; the
        // cast requires that root to be a LinearLayout.
        return view == ((LinearLayout) object);
    }
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Passing false stops inflate from attaching the view, because the adapter adds it to the
        // container itself a few lines below.
        View itemView = mLayoutInflater.inflate(R.layout.installation_fragment, container, false);
        cont = container;

        GifImageView gifView = itemView.findViewById(R.id.gifview);

        gifView.setImageResource(mResources[position]);
        ((TextView) itemView.findViewById(R.id.descriptiontxt)).setText(descriptions[position]);

        cont.addView(itemView);
        // Tags the page with "pos" plus its index, e.g. "pos3" for the fourth page, so it can be
        // looked up by tag.
        itemView.setTag("pos"+position);

        return itemView;
    }
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        cont.removeView((LinearLayout) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return null;
    }
}
