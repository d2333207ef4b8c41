/*
 * Builds the expanded floating panel. It inflates a left- or right-anchored layout, loads a home
 * image and a set of shortcut icons from cached preferences, and slides the panel in during
 * construction. The shortcuts come from a JSON array under "group", and each becomes an ImageArray
 * whose list index doubles as its view id. Tapping an icon starts JDFloatBallActivity with that
 * entry's action. Tapping the home image, or the delayed runnable that timehide schedules, plays
 * the slide-out animation. When it ends, the window manager status becomes 1 and this window is
 * swapped for the small one.
 */
package com.jallafen.jdh5.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.jallafen.gamesdk.common.utils_base.cache.SPUtils;
import com.jallafen.gamesdk.common.utils_base.utils.LogUtils;
import com.jallafen.gamesdk.common.utils_base.utils.ResourceUtils;
import com.jallafen.jdh5.activity.JDFloatBallActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 大悬浮窗
 */
public class GameFloatWindowBigView extends LinearLayout {

    private Context context;

    /**
     * Attached to the home image, so tapping it collapses the panel.
     */
    View.OnClickListener bigFloatExitAnimationListener;
    /**
     * Shared by every shortcut icon. It finds the entry whose id equals the clicked view's id.
     */
    View.OnClickListener imageClickListener;

    private LinearLayout imageLayoutTop;
    private LinearLayout imageLayout;
    private ImageView imageView;

    //大悬浮窗视图
    private View bigView;
    //悬浮窗靠左或靠右
    private int leftOrRight;
    /**
     * Compared with the leftOrRight argument. Any value other than these two selects no animation.
     */
    private final int LEFT = 0;
    private final int RIGHT = 1;

    /**
     * Icons at indices 0 to 3 go in the top row, and later ones go in the second row. Example: six
     * entries put four on top and two below.
     */
    private static final int IMAGE_COUNT = 4;
    private static final String TAG = "GameFloatWindowBigView";


    /**
     * Stays null unless bigFloatShowAnimation found bigView.
     */
    private Handler handler;

    /**
     * Filled by getImageArray. When parsing fails it is left holding only the entries read before
     * the failure.
     */
    private List<ImageArray> list;

    public GameFloatWindowBigView(Context context, int leftOrRight) {
        super(context);

        bigFloatExitAnimationListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                bigFloatExitAnimation(GameFloatWindowBigView.this.leftOrRight);
            }
        };

        imageClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ids are list indices 0 to n-1, so the match is the entry at the clicked
                // position. The loop stops at the first match.
                for (int i = 0; i < list.size(); i++) {
                    if (v.getId() == list.get(i).getId()) {
                        Intent intent = new Intent(GameFloatWindowBigView.this.context, JDFloatBallActivity.class);
                        intent.putExtra("action", list.get(i).getAction());
                        GameFloatWindowBigView.this.context.startActivity(intent);
                        break;
                    }
                }
            }
        };

        this.leftOrRight = leftOrRight;
        this.context = context;
        // Must run before the icon loop below, which reads list.
        getImageArray();
        //大悬浮窗居左
        if (leftOrRight == LEFT) {
            LayoutInflater.from(this.context).inflate(ResourceUtils.getLayoutId(this.context,"jd_gamesdk_layout_big_float_left"), this);
        } else {
            LayoutInflater.from(this.context).inflate(ResourceUtils.getLayoutId(this.context,"jd_gamesdk_layout_big_float_right"), this);
        }
        bigView= findViewById(ResourceUtils.getId(this.context, "game_big_float_view"));
        imageView= (ImageView) findViewById(ResourceUtils.getId(this.context, "game_big_float_iv"));

        imageView.setOnClickListener(bigFloatExitAnimationListener);
        String homeUrl = SPUtils.getInstance(this.context).getString("home");
        Glide.with(this.context).load(homeUrl).fitCenter().into(imageView);

        imageLayoutTop= (LinearLayout) findViewById(ResourceUtils.getId(this.context, "image_layout_top"));

        //动态添加ImageView
        for (int i = 0; i < list.size(); i++) {
            ImageView ig = new ImageView(this.context);
            // Width and height are raw pixels, not density-independent units.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(100, 90);
            ig.setLayoutParams(layoutParams);
            // Using the index as the id is what lets imageClickListener map a click back to its
            // entry.
            ig.setId(list.get(i).getId());
            ig.setOnClickListener(imageClickListener);
            Glide.with(this.context).load(list.get(i).getImageUrl()).fitCenter().into(ig);
            if (i < IMAGE_COUNT) {
                imageLayoutTop.addView(ig);
            } else {
                // The second row is looked up again for each overflow icon. It is made visible
                // only when a fifth entry exists.
                imageLayout= (LinearLayout) findViewById(ResourceUtils.getId(this.context, "image_layout"));
                imageLayout.addView(ig);

                imageLayout.setVisibility(View.VISIBLE);
            }
        }

        //大悬浮窗打开动画
        bigFloatShowAnimation(this.leftOrRight);
    }

    /**
     * Runs on the handler's looper after timehide's delay. Exceptions are caught and logged so the
     * delayed collapse cannot propagate an error.
     */
    Runnable closeRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                bigFloatExitAnimation(leftOrRight);
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.d(TAG,"exception...");
            }
        }
    };

    /**
     * handler is only created in bigFloatShowAnimation when bigView exists, so call this after
     * construction.
     */
    public void timehide() {
        // Collapses the panel after 3000 ms.
        handler.postDelayed(closeRunnable, 3000);
    }

    /**
     * Chooses the slide-in animation for the anchored side. The handler created here binds to the
     * calling thread's Looper.
     */
    private void bigFloatShowAnimation(int leftOrRight) {
        //悬浮窗打开动画内容
        Animation animation;
        if (leftOrRight == LEFT) {
            animation = AnimationUtils.loadAnimation(context, ResourceUtils.getAnimId(context,"jd_gamesdk_slide_in_left"));
        } else if (leftOrRight == RIGHT) {
            animation = AnimationUtils.loadAnimation(context, ResourceUtils.getAnimId(context,"jd_gamesdk_slide_in_right"));
        } else {
            animation = null;
        }
        if (bigView != null) {
            bigView.startAnimation(animation);
            handler = new Handler();
        }
    }

    /**
     * Chooses the slide-out animation for the anchored side. At the end of the animation the
     * manager status becomes 1, the big window is removed and the small window is created.
     */
    private void bigFloatExitAnimation(int leftOrRight) {
        //悬浮窗还原动画
        Animation animation;
        if (leftOrRight == LEFT) {
            animation = AnimationUtils.loadAnimation(context, ResourceUtils.getAnimId(context, "jd_gamesdk_slide_out_left"));
        } else if (leftOrRight == RIGHT) {
            animation = AnimationUtils.loadAnimation(context, ResourceUtils.getAnimId(context,"jd_gamesdk_slide_out_right"));
        } else {
            animation = null;
        }
        bigView.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                GameFloatWindowMgr.winStatus = 1;
                GameFloatWindowMgr.removeBigWindow(context);
                GameFloatWindowMgr.createSmallWindow(context);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    private void getImageArray() {
        // Example: [{"image":"u1","action":"a1"}] yields one entry with id 0, image "u1" and
        // action "a1".
        String imageString = SPUtils.getInstance(context).getString("group");
        list = new ArrayList<>();
        // A parse error or a missing "image" or "action" key ends the loop. Entries added before
        // the failure are kept.
        try {
            JSONArray jsonArray = new JSONArray(imageString);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                ImageArray item = new ImageArray();
                item.setId(i);
                item.setImageUrl(object.getString("image"));
                item.setAction(object.getString("action"));
                list.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds one shortcut: its position id, the image URL it shows, and the action passed to the
     * activity.
     */
    class ImageArray {
        private int id;
        private String imageUrl;
        private String action;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public String getAction() {
            return action;
        }

        public void setAction(String action) {
            this.action = action;
        }

    }


}
