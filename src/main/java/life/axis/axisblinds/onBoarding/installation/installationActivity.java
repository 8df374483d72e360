/*
 * Shows a paged walkthrough of installation steps with next and previous arrows, a per-page detail
 * button and an overlay of extra mounting and wiring tips. The current page lives in mCurrentPage,
 * which swipes update through onPageSelected and the arrow buttons update as they move the pager
 * themselves. Each page view is found through its "pos"+index tag so its GIF can be restarted when
 * shown. An intent extra decides whether the screen runs as a help page with a back toolbar or as
 * an onboarding step whose setup button returns RESULT_OK.
 */
package life.axis.axisblinds.onBoarding.installation;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import life.axis.axisblinds.BaseActivity;
import life.axis.axisblinds.R;
import life.axis.axisblinds.common.InstallationDialog;
import life.axis.axisblinds.common.statusBar;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class installationActivity extends BaseActivity implements ViewPager.OnPageChangeListener,
    View.OnClickListener {
    InstallationDialog IDialog;
    private installationPagerAdapter mFragmentPagerAdapter;
    private ViewPager mViewPager;
    private Button detailbtn;
    private ImageView nextbtn, prevbtn;
    private FrameLayout fadeScreen;
    private LinearLayout installDialog;
    /**
     * Index of the page on screen, read by the detail button to choose which tips to load.
     */
    private int mCurrentPage = 0;
    /**
     * True when the activity was opened with the life.axis.hamburgermenu extra; it selects between
     * the toolbar layout and the setup-button layout.
     */
    private Boolean IsHamburger = false;

    /**
     * Buttondetails captions the pager's detail button (index 0 on page 1, index 1 on page 5) and
     * Btndetails the overlay's button. DescriptionLabel holds two pairs of overlay captions, one
     * pair per updateUI key.
     */
    String[] Buttondetails = {"Other positions to mount your bracket" , "Tips on how to organize your wire!" },
             Btndetails = {"Other positions you can mount your Gear" , "Tips on how to organize your wire!"},
        DescriptionLabel = {"OUTSIDE MOUNT", "MULLION MOUNT", "USE THE CABLE CLIPS THAT CAME IN THE BOX", "REMOVE THE CAP FROM THE SOLAR PANEL AND WRAP THE CABLE AROUND THE REEL" };
    /**
     * Kept in the same order as DescriptionLabel, so the image at index i goes with the caption at
     * index i: key 0 uses entries 0 and 1, key 1 uses 2 and 3.
     */
    int[] ImageResources = { R.drawable.img_outside, R.drawable.img_mullion, R.drawable.img_cableclips, R.drawable.img_remove_cap};


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding_installation);
        installDialog = findViewById(R.id.install_dialog_layout);
        fadeScreen = findViewById(R.id.fade_screen);

        fadeScreen.setOnClickListener(this);
        mViewPager = findViewById(R.id.viewPager);
        mViewPager.setClipToPadding(false);
        mFragmentPagerAdapter = new installationPagerAdapter(this);
        initialize_statusbar();
        mViewPager.setAdapter(mFragmentPagerAdapter);
        mViewPager.addOnPageChangeListener(this);
        mViewPager.setPadding(0, 0, 0, 0);

        // Converts 8 dp to whole pixels for the gap between pages; at density 2.0 this gives 16
        // px, and the cast drops any fraction.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        mViewPager.setPageMargin(margin);

        // Defaults to false when the extra is absent, so the screen starts in onboarding mode.
        IsHamburger = getIntent().getBooleanExtra("life.axis.hamburgermenu", false);
        if(IsHamburger) {
            findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
            initializeToolBar();
        }
        else
            findViewById(R.id.toolbar).setVisibility(View.GONE);

        // Must run after IsHamburger is read, because it hides or wires the setup button according
        // to that flag.
        InitializeButton();

    }

    public void InitializeButton(){

        // In help mode the title and setup button become INVISIBLE and keep their space; in
        // onboarding mode the setup button is shown and routed to onClick.
        if(IsHamburger) {
            findViewById(R.id.installation_title).setVisibility(View.INVISIBLE);
            findViewById(R.id.setupbtn).setVisibility(View.INVISIBLE);
        }else{

            findViewById(R.id.setupbtn).setVisibility(View.VISIBLE);
            findViewById(R.id.setupbtn).setOnClickListener(this);
        }
        detailbtn = findViewById(R.id.detailbtn);
        detailbtn.setOnClickListener(this);

        nextbtn = findViewById(R.id.nextbtn);
        nextbtn.setOnClickListener(this);

        prevbtn = findViewById(R.id.prevbtn);
        prevbtn.setOnClickListener(this);

    }

    public void initializeToolBar(){
        Window window = this.getWindow();

        window.setStatusBarColor(Color.WHITE);
        // Clearing the translucent flag and adding FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS lets the
        // window paint the white color set above. The light-status-bar flag then draws the status
        // icons dark so they show on white.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.ic_backarrow);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);


        actionBar.setElevation(0);

        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setTitle("Installation");
        ColorDrawable colorDrawable
                = new ColorDrawable(getResources().getColor(R.color.white));
        actionBar.setBackgroundDrawable(colorDrawable);
        // Rewraps the title just set in a black span covering all of its characters so it reads
        // against the white bar.
        Spannable text = new SpannableString(getSupportActionBar().getTitle());
        text.setSpan(new ForegroundColorSpan(Color.BLACK), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        actionBar.setTitle(text);

    }

    /**
     * Any menu item, including the up arrow, closes the screen.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        finish();
        return super.onOptionsItemSelected(menuItem);
    }



    @Override
    public void onBackPressed(){
        finish();
        super.onBackPressed();
    }

    public void initialize_statusbar() {
        statusBar.initializeStatusBar(this);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // On page 0 only the next arrow shows, on the last page (getCount() - 1) only the previous
        // arrow shows, and elsewhere both show.
        mCurrentPage = position;
        if (position == 0) {
            prevbtn.setVisibility(View.GONE);
            nextbtn.setVisibility(View.VISIBLE);
        }
        else if(position == mFragmentPagerAdapter.getCount() - 1){
            prevbtn.setVisibility(View.VISIBLE);
            nextbtn.setVisibility(View.GONE);
        }
        else {
            prevbtn.setVisibility(View.VISIBLE);
            nextbtn.setVisibility(View.VISIBLE);
        }

        // Every page after the first has its GIF restarted with loop count 0, which the GIF
        // library treats as endless looping. This relies on the page root carrying the tag
        // "pos"+position and holding a GifImageView with id gifview.
        if (position > 0) {
            GifDrawable gifDrawable = (GifDrawable) ((GifImageView) mViewPager
                    .findViewWithTag("pos" + mCurrentPage)
                    .findViewById(R.id.gifview)).getDrawable();
            gifDrawable.reset();
            gifDrawable.setLoopCount(0);
        }

        // The detail button shows only on pages 1 and 5; onClick then reads mCurrentPage to load
        // the matching overlay.
        if(position == 1){
            detailbtn.setVisibility(View.VISIBLE);
            detailbtn.setText(Buttondetails[0]);
        }
        else if(position == 5){
            detailbtn.setVisibility(View.VISIBLE);
            detailbtn.setText(Buttondetails[1]);
        }
        else {
            detailbtn.setVisibility(View.INVISIBLE);
        }

        // The hint label is visible only on page 2; INVISIBLE rather than GONE keeps the layout
        // from shifting between pages.
        if(position == 2){
            findViewById(R.id.installation_hint_label).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.installation_hint_label).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    public void reloadButton(){
        detailbtn.setVisibility(View.VISIBLE);
    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.setupbtn:
                // Reachable only in onboarding mode, where this listener is set; it returns
                // RESULT_OK with an empty intent.
                Intent returnIntent = new Intent();
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
                break;
            case R.id.detailbtn:
                // Page 1 loads the mounting set (key 0); any other page, which is page 5 where the
                // button is visible, loads the wiring set (key 1).
                if(mCurrentPage == 1){
                    updateUI(0);
                }else{
                    updateUI(1);
                }
                // The fade screen appears together with the dialog, which is raised above it, so a
                // tap outside the dialog lands on fade_screen and closes both.
                fadeScreen.setVisibility(View.VISIBLE);
                installDialog.setVisibility(View.VISIBLE);
                installDialog.bringToFront();
                break;
            case R.id.nextbtn:
                SwipetoNext();
                break;
            case R.id.prevbtn:
                SwipetoPrev();
                break;
            case R.id.fade_screen:
                installDialog.setVisibility(View.GONE);
                fadeScreen.setVisibility(View.GONE);
                break;

        }
    }

    /**
     * Fills the overlay's two images, two captions and button text from the parallel arrays; key 0
     * picks the mounting entries and any other key picks the wiring entries.
     */
    private void updateUI(int key){
        TextView DescriptionLabel1 = findViewById(R.id.descriptionLabel1);
        TextView DescriptionLabel2 = findViewById(R.id.descriptionLabel2);
        ImageView ImageDescription1 = findViewById(R.id.ImageDescription1);
        ImageView ImageDescription2 = findViewById(R.id.ImageDescription2);
        Button detailBtn = findViewById(R.id.detailBtn);
        if(key == 0){
            detailBtn.setText(Btndetails[0]);
            ImageDescription1.setImageResource(ImageResources[0]);
            ImageDescription2.setImageResource(ImageResources[1]);
            DescriptionLabel1.setText(DescriptionLabel[0]);
            DescriptionLabel2.setText(DescriptionLabel[1]);
        }else{
            detailBtn.setText(Btndetails[1]);
            ImageDescription1.setImageResource(ImageResources[2]);
            ImageDescription2.setImageResource(ImageResources[3]);
            DescriptionLabel1.setText(DescriptionLabel[2]);
            DescriptionLabel2.setText(DescriptionLabel[3]);
        }
    }

    private void SwipetoNext(){

        // Stops at the last page: with four pages, page 3 stays 3. The pager then moves there and
        // that page's GIF is restarted to loop endlessly.
        if (mCurrentPage < mFragmentPagerAdapter.getCount() - 1) {
            mCurrentPage++;
        }

        mViewPager.setCurrentItem(mCurrentPage);

        mViewPager.getAdapter().getItemPosition(mCurrentPage);

        GifImageView gifImage = (GifImageView)mViewPager
                .findViewWithTag("pos"+mCurrentPage)
                .findViewById(R.id.gifview);
        GifDrawable gifDrawable = (GifDrawable)gifImage.getDrawable();
        gifDrawable.reset();
        gifDrawable.setLoopCount(0);

    }

    private void SwipetoPrev(){

        // Stops at page 0 before moving the pager.
        if (mCurrentPage > 0) {
            mCurrentPage--;
        }

        mViewPager.setCurrentItem(mCurrentPage);

        View view = mViewPager.findViewWithTag("pos"+mCurrentPage);

        // Only pages above 1 get their GIF restarted here; pages 0 and 1 are left as they are by
        // this method.
        if(mCurrentPage > 1){
            GifImageView gifImage = (GifImageView)view
                    .findViewById(R.id.gifview);
            GifDrawable gifDrawable = (GifDrawable)gifImage.getDrawable();
            gifDrawable.reset();
            if(mCurrentPage != 0)
                gifDrawable.setLoopCount(0);
        }



    }
}
