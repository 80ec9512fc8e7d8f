package com.sangcomz.fishbun.ui.picker;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sangcomz.fishbun.Fishton;
import com.sangcomz.fishbun.define.Define;

/**
 * Stand-in for FishBun's picker screen {@code com.sangcomz.fishbun.ui.picker.PickerActivity}
 * (FishBun is not served). It shows Fishton's picker images in a three-column grid through the
 * grid adapter PickerGridAdapter, which opens the detail screen only from this activity.
 * A camera picture (Define.TAKE_A_PICK_REQUEST_CODE) is added at the top of the grid; the detail
 * screen's return (130) redraws the grid.
 */
public class PickerActivity extends AppCompatActivity {
    private PickerController controller;
    private PickerGridAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        // The screen is only the grid, with no toolbar and no done menu as FishBun's picker has,
        // so picking ends only through PickerController.finishActivity.
        setContentView(recyclerView);
        controller = new PickerController(this);
        adapter = new PickerGridAdapter(controller, String.valueOf(getTitle()));
        // A deselect renumbers the remaining picks.
        adapter.setOnPhotoActionListener(adapter::notifyDataSetChanged);
        recyclerView.setAdapter(adapter);
        controller.setToolbarTitle(Fishton.getInstance().getSelectedImages().size());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Define.TAKE_A_PICK_REQUEST_CODE && resultCode == RESULT_OK && controller.getSavePath() != null) {
            adapter.addImage(controller.getSavePath());
        } else if (requestCode == 130) {
            adapter.notifyDataSetChanged();
        }
    }
}
