package com.sangcomz.fishbun.ui.detail;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.sangcomz.fishbun.Fishton;
import com.sangcomz.fishbun.define.Define;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for FishBun's detail screen {@code com.sangcomz.fishbun.ui.detail.DetailActivity}
 * (FishBun is not served). It pages through Fishton's picker images with the detail pager
 * DetailViewPagerAdapter, starting at the Define.BUNDLE_NAME.POSITION extra.
 */
public class DetailActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewPager pager = new ViewPager(this);
        pager.setId(View.generateViewId());
        // This screen has no selection badge and sets no result, unlike FishBun's detail screen,
        // where the shown image can be picked from the detail view.
        setContentView(pager);
        List<Uri> images = Fishton.getInstance().getPickerImages();
        pager.setAdapter(new DetailViewPagerAdapter(getLayoutInflater(), images == null ? new ArrayList<Uri>() : images));
        pager.setCurrentItem(getIntent().getIntExtra(Define.BUNDLE_NAME.POSITION.name(), 0), false);
    }
}
