/*
 * Hosts the onboarding pager and a row of four step indicators that follow the page on screen.
 * currentStep is shared by swipe-driven page changes and by the Up button, which goes back one
 * page and finishes only from the first page. Pages call startInstallationActivity to end
 * onboarding with RESULT_OK, and back presses are ignored.
 */
package life.axis.axisblinds.onBoarding;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import life.axis.axisblinds.BaseActivity;
import life.axis.axisblinds.R;
import life.axis.axisblinds.common.statusBar;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class onBoardingActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
    private onBoardingPagerAdapter mFragmentPagerAdapter;
    private ViewPager mViewPager;
    private List<ImageView> steppers = new ArrayList<>();
    private int currentStep = 0;

    /**
     * Indicator ids in page order; steppers is filled from these, so page n uses the nth
     * indicator.
     */
    private final int[] steppersId = { R.id.step1, R.id.step2, R.id.step3, R.id.step4 };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);
        mViewPager = findViewById(R.id.viewPager);
        mFragmentPagerAdapter =
                new onBoardingPagerAdapter(getSupportFragmentManager());

        mViewPager = findViewById(R.id.viewPager);
        mViewPager.setAdapter(mFragmentPagerAdapter);


        mViewPager.addOnPageChangeListener(this);

        statusBar.initializeStatusBar(this);
        initializeSteppers();

    }



    public void startInstallationActivity(){
        Intent returnIntent = new Intent();
        setResult(Activity.RESULT_OK,returnIntent);
        finish();
    }

    /**
     * Resets the indicator at currentStep before selecting the new one, so it must run while
     * currentStep still holds the old page.
     */
    private void setStepperPosition(int step){
        if(currentStep != -1)
            steppers.get(currentStep).setImageResource(R.drawable.step_unselected);
        steppers.get(step).setImageResource(R.drawable.step_selected);
    }
    /**
     * When no earlier page exists, Up finishes the activity: on page 0, changePage(-1) fails and
     * returns false.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if ((item.getItemId() == android.R.id.home) && !swipeToPrevious())
            finish();
        return super.onOptionsItemSelected(item);
    }


    public boolean swipeToPrevious() {
        return changePage(currentStep - 1);
    }

    /**
     * Accepts only indexes from 0 to getCount() - 1 and sets currentStep itself.
     */
    private boolean changePage(int newPage) {
        if (mFragmentPagerAdapter != null && newPage < mFragmentPagerAdapter.getCount() && newPage >= 0) {
            mViewPager.setCurrentItem(newPage);
            currentStep  = newPage;
            return true;
        }
        return false;
    }

    private void initializeSteppers() {
        for(int id : steppersId)
            steppers.add(findViewById(id));
        steppers.get(currentStep).setImageResource(R.drawable.step_selected);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        setStepperPosition(position);
        // Assigned after setStepperPosition so the old indicator is cleared first.
        currentStep  = position;
        // The indicator row is hidden on the last page.
        if(position == mFragmentPagerAdapter.getCount()-1)
            findViewById(R.id.stepperlayout).setVisibility(View.GONE);
        else
            findViewById(R.id.stepperlayout).setVisibility(View.VISIBLE);
        // Pages after the first have their GIF restarted with loop count 0, meaning endless
        // looping. The GIF is found through the page root tagged "pos"+position.
        if(position>0){
            GifImageView gifImage = (GifImageView)mViewPager
                .findViewWithTag("pos"+position)
                .findViewById(R.id.gifview);
            GifDrawable gifDrawable = (GifDrawable)gifImage.getDrawable();
            gifDrawable.reset();
            gifDrawable.setLoopCount(0);
        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onBackPressed(){return;}
}
