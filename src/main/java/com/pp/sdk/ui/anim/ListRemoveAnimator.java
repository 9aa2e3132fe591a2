/*
 * Removes one ListView row with a two-stage animation: the row first slides out to the right, then
 * the rows around it glide into their new places. remove checks the position and disables the
 * list, removeStage runs slideOutItem and, when it reports back, shrinkItems. shrinkItems records
 * each visible row's top, asks the caller through the callback to drop the item, then on the next
 * pre-draw offsets every row by how far it moved and animates it back to zero. The list stays
 * disabled from the start of remove until the first of those animations ends, or until shrinkItems
 * finds nothing to animate.
 */
package com.pp.sdk.ui.anim;

import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ListView;

import com.pp.sdk.task.Callback;

import java.util.ArrayList;
import java.util.List;

/**
 * ListView删除项目动画
 * 考虑外层添加headerView的情况
 */
public class ListRemoveAnimator
{
    public static void remove(ListView listView, Callback<Integer> callback, int position)
    {
        // An out-of-range position does nothing at all: the list is not disabled and the callback
        // is never called, so the caller gets no notice.
        if(position >= 0 && position < listView.getCount()) {
            // 先滑动消失，然后底下的项动画上移
            // 1. 设置不可用
            listView.setEnabled(false);
            // 2. 开始执行滑动动画，等滑动动画结束后，执行收缩动画
            removeStage(listView, callback, 1, position);
        }
    }


    /**
     * 移除动画步骤
     * @param listView
     * @param stage 当前第几个步骤，从1开始，最大为2
     */
    private static void removeStage(final ListView listView, final Callback<Integer> callback, final int stage, final int position)
    {
        // The stages run strictly in order, and stage 2 is only entered from the slide-out
        // callback, so the data is removed only after the row has left the screen.
        if(stage == 1) {
            slideOutItem(listView, position, new Callback<Void>() {
                @Override
                public void onResult(Void result) {
                    removeStage(listView, callback, 2, position);
                }
            });
        } else if(stage == 2) {
            shrinkItems(listView, callback, position);
        } else {
            throw new IllegalArgumentException("Only stage REMOVE_STAGE_SWIPING and REMOVE_STAGE_SHRINKING is allowed.");
        }
    }

    // ----------------------------------
    // 滑动关闭动画
    // ----------------------------------
    /**
     * 滑动关闭一个项目
     * @param listView
     * @param position
     * @param callback
     */
    private static void slideOutItem(ListView listView, int position, final Callback<Void> callback)
    {
        // The X offset goes from 0 to 1 times the parent width while Y stays at 0, so the row
        // slides right by exactly one list width in 150 ms.
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
        animation.setDuration(150);

        // Adapter positions exclude headers but child indexes count only the rows on screen, so
        // headers are added and the first visible position is subtracted; for example, position 3
        // with one header and first visible position 2 gives child index 2.
        int targetItemIndex = position + listView.getHeaderViewsCount() - listView.getFirstVisiblePosition();
        final View itemView = listView.getChildAt(targetItemIndex);// 获取到此项

        if(itemView != null && itemView.getAnimation() == null) {
            animation.setAnimationListener(new EmptyAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // Clearing the animation lets the row return to its normal drawn position; the
                    // stage-2 check in slideOutItem also tests getAnimation() for null on this
                    // view.
                    itemView.clearAnimation();// 先清除动画
                    callback.onResult(null);
                }
            });
            itemView.startAnimation(animation);
        } else {
            // A row that is off screen or already animating skips the slide and goes straight to
            // the shrink stage, so the removal still happens.
            callback.onResult(null); // 此项不在屏幕上或已在动画中，直接进入下一步
        }
    }


    /**
     * 判断两个对象是否相等，且支持NullSafe
     * @param a
     * @param b
     * @return 相等返回true，不相等返回false
     */
    private static boolean isEqualNullSafe(Object a, Object b)
    {
        // Any mix of one null and one non-null is unequal and two nulls are equal, so equals is
        // only reached when a is not null.
        if((a == null && b != null) || (a != null && b == null)) { // 不相等
            return false;
        } else if(a == null && b == null) { // 相等
            return true;
        }
        return a.equals(b); // 调用默认的 equals
    }

    // --------------------------
    // ListView 删除动画
    // --------------------------
    /**
     * 缩小移除的项目，引起上下其它项目变化，形成视觉效果
     * @param listView
     */
    private static void shrinkItems(final ListView listView, final Callback<Integer> callback, final int position)
    {
        // Tops are stored in child order, minus the removed row, so after removal index j of this
        // list lines up with the new child j that took that place.
        final List<Integer> tops = new ArrayList<Integer>(); // 用于记录动画前的位置
        final int firstVisible = listView.getFirstVisiblePosition();
        final View itemToRemove = listView.getChildAt(listView.getHeaderViewsCount() + position - listView.getFirstVisiblePosition());
        if(itemToRemove != null) {
            final int height = itemToRemove.getHeight();

            // 记录动画前的位置
            for(int i=0; i<listView.getChildCount(); i++) {
                View v = listView.getChildAt(i);
                if(!isEqualNullSafe(v, itemToRemove)) {
                    tops.add(Integer.valueOf(v.getTop()));// 记录
                }
            }
            if(callback != null) {
                // The callback runs before the pre-draw listener fires; the caller is expected to
                // update the data here, so the next layout already has the item gone.
                callback.onResult(position);          // 通知外部移除此项
            }
            final ViewTreeObserver observer = listView.getViewTreeObserver();
            // Registered after the data change, so it sees the new layout just before it is first
            // drawn, which is when the old-versus-new offsets can be set without a visible jump.
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    boolean needSetEnabled = true;
                    try {
                        // Removed first so that the translations set below, which cause more
                        // draws, do not run this logic again.
                        observer.removeOnPreDrawListener(this);

                        // 偏移数据源
                        int shiftCount = firstVisible - listView.getFirstVisiblePosition(); // All views shift up this number or positions
                        // When removal near the end makes the list scroll back, rows appear above
                        // the old first row; their old tops are made by stacking each height above
                        // tops[0], for example first visible going 5 to 4 with a 100 px child 0
                        // and tops[0] of 0 adds -100.
                        if(shiftCount > 0) {
                            if(!tops.isEmpty()) {
                                // shiftCount 大于0，以前的第一个可见项现在不可见了
                                for(int i=0; i<shiftCount; i++) {
                                    View v = listView.getChildAt(shiftCount-1 - i);
                                    if(v != null) {
                                        tops.add(0, Integer.valueOf(tops.get(0) - v.getHeight()));
                                    }
                                }
                            }
                        }

                        int delta = 0;
                        for(int j=0; j<listView.getChildCount(); j++) { // 遍历所有项目
                            View v = listView.getChildAt(j);           // 当前项目
                            Integer startTop = null;
                            if(j < tops.size()) {
                                startTop = tops.get(j);                  // 原来的top位置
                            }

                            int top = v.getTop(); // 当前top位置
                            if(startTop != null) {
                                if(startTop.intValue() != top) {
                                    // delta is old top minus new top, so a row that moved up by 80
                                    // px gets delta 80 and starts 80 px lower, then animates to 0.
                                    delta = startTop.intValue() - top;
                                    v.setTranslationY(delta);
                                    v.animate().setDuration(150).translationY(0);

                                    // Only the first animated row gets the end action, and since
                                    // all rows use the same 150 ms duration, that is when the list
                                    // becomes usable again.
                                    if(needSetEnabled) {
                                        v.animate().withEndAction(new Runnable() {
                                            @Override
                                            public void run() {
                                                listView.setEnabled(true);
                                            }
                                        });
                                        needSetEnabled = false; // 如果有多个动画，只会执行一次 withEndAction 方法
                                    }
                                }
                            } else { // 新进来的项，没有记录在 tops 中的
                                // Rows with no recorded top came in at the bottom; they reuse the
                                // last delta found above, or the removed row's height when no row
                                // moved, so they start where they would have been and slide up
                                // with the rest.
                                if(delta > 0) {
                                    v.setTranslationY(delta); // 自底而上的都是向下移动delta，直到有top相对位置时
                                } else if(delta == 0) {
                                    v.setTranslationY(height);
                                } else if(delta < 0) {
                                    v.setTranslationY(height + delta); // 是在移动一个新的高度
                                } else {
                                    v.setTranslationY(0);
                                }
                                v.animate().setDuration(150).translationY(0);
                                if(needSetEnabled) {
                                    v.animate().withEndAction(new Runnable() {
                                        @Override
                                        public void run() {
                                            listView.setEnabled(true);
                                        }
                                    });
                                    needSetEnabled = false; // 如果有多个动画，只会执行一次 withEndAction 方法
                                }
                            }
                        }
                        // 如果没有动画，则直接需要在此处恢复可用状态
                        if(needSetEnabled) {
                            listView.setEnabled(true);
                            needSetEnabled = false;
                        }
                        // tops is only used for this one pass.
                        tops.clear();
                    } catch (NoSuchMethodError e) {
                        e.printStackTrace();

                        if(needSetEnabled) {
                            listView.setEnabled(true);
                        }
                    }
                    // Returning true lets this frame draw with the new translations in place.
                    return true;
                }
            });
        } else {
            // The removed row is not on screen, so there is nothing to shrink; the list is
            // re-enabled and the caller is told to remove the item right away.
            listView.setEnabled(true);
            if(callback != null) {
                callback.onResult(position);          // 此项不在屏幕上，直接通知外部移除此项
            }
        }
    }


    /**
     * AnimationListener的空实现
     */
    private static class EmptyAnimationListener implements Animation.AnimationListener
    {
        @Override
        public void onAnimationStart(Animation animation) { }

        @Override
        public void onAnimationEnd(Animation animation) { }

        @Override
        public void onAnimationRepeat(Animation animation) { }
    }
}
