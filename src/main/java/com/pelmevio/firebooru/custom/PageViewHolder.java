package com.pelmevio.firebooru.custom;

import android.widget.ImageView;
import android.widget.ProgressBar;

import com.pelmevio.firebooru.view.PageView;

/** The views of one page, kept as the page container's tag. */
public class PageViewHolder {
    public boolean isLoading;
    public PageView pageView;
    public ImageView thumbImageView;
    public ProgressBar loading_bottom;
}
