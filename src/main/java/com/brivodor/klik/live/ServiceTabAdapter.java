/*
 * Pager adapter that shows one page per service helper, with each page's view built by that
 * helper's createView using the shared dialog. Each page object is the view itself, so
 * isViewFromObject compares identity and destroyItem just removes the view.
 */
package com.brivodor.klik.live;

import android.app.Dialog;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

class ServiceTabAdapter extends PagerAdapter {

  private final Dialog mMainDialog;
  private final BaseServiceHelper[] mServices;

  ServiceTabAdapter(@NonNull final Dialog dialog, @NonNull final BaseServiceHelper... services) {
    mMainDialog = dialog;
    mServices = services;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    container.removeView((View)object);
  }

  @Override
  public int getCount() {
    // An explicit null array passed as the varargs gives zero pages.
    return mServices != null ? mServices.length : 0;
  }

  public BaseServiceHelper getItem(int position) {
    return mServices[position];
  }

  @Override
  public boolean isViewFromObject(View view, Object o) {
    return view == o;
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    View v = mServices[position].createView(mMainDialog, container);
    container.addView(v);
    return v;
  }
}
