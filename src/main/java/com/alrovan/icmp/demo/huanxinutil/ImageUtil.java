/*
 * Static Glide helpers that load a URL or other model into an ImageView with dontAnimate and
 * result-level disk caching. Most variants show a placeholder decoded from a file that HuanxinUtil
 * generates for the given name, then apply a circle, rounded-corner or blur transform. Each style
 * has a Context and a Fragment overload. The Fragment form ties the request to that fragment's
 * lifecycle and uses fragment.getContext() for the placeholder and the transforms.
 */
package com.alrovan.icmp.demo.huanxinutil;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import jp.wasabeef.glide.transformations.BlurTransformation;

public class ImageUtil {
    /**
     * A null view returns early; this form sets no placeholder.
     */
    public static void loadImage(Context context, Object imageUrl, ImageView imageView, String name) {
        if (imageView == null) {
            return;
        }
        // DiskCacheStrategy.RESULT stores the decoded, transformed image rather than the source,
        // so repeat loads at the same size skip decoding.
        Glide.with(context).load(imageUrl)
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .into(imageView);
    }

    public static void loadImage(Fragment fragment, Object imageUrl, ImageView imageView, String name) {
        if (imageView == null) {
            return;
        }
        // The avatar file is generated and decoded on the calling thread before the request
        // starts. createFromPath yields null if the file cannot be decoded, which leaves no
        // placeholder.
        Glide.with(fragment).load(imageUrl)
                .placeholder(Drawable.createFromPath(HuanxinUtil.get().generateAvatar(fragment.getContext(),name).getPath()))
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .into(imageView);
    }

    public static void loadCircleImage(Context context, Object imageUrl, ImageView imageView, String name) {
        Drawable drawable = Drawable.createFromPath(HuanxinUtil.get().generateAvatar(context,name).getPath());
        Glide.with(context).load(imageUrl)
                .placeholder(drawable)
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .transform(new GlideCircleTransform(context))
                .into(imageView);
    }

    public static void loadCircleImage(Fragment fragment, Object imageUrl, ImageView imageView, String name) {
        Drawable drawable = Drawable.createFromPath(HuanxinUtil.get().generateAvatar(fragment.getContext(),name).getPath());
        Glide.with(fragment).load(imageUrl)
                .placeholder(drawable)
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .transform(new GlideCircleTransform(fragment.getContext()))
                .into(imageView);
    }

    /**
     * Same chain as loadCircleImage but with GlideRoundCornerTransform, giving rounded corners
     * instead of a circle.
     */
    public static void loadRoundConnerImage(Context context, Object imageUrl, ImageView imageView, String name) {
        Glide.with(context).load(imageUrl)
                .placeholder(Drawable.createFromPath(HuanxinUtil.get().generateAvatar(context,name).getPath()))
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .transform(new GlideRoundCornerTransform(context))
                .into(imageView);
    }

    public static void loadRoundConnerImage(Fragment fragment, Object imageUrl, ImageView imageView, String name) {
        Glide.with(fragment).load(imageUrl)
                .placeholder(Drawable.createFromPath(HuanxinUtil.get().generateAvatar(fragment.getContext(),name).getPath()))
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .transform(new GlideRoundCornerTransform(fragment.getContext()))
                .into(imageView);
    }

    public static void loadBlurImage(Context context, Object imageUrl, ImageView imageView, String name) {
        Drawable drawable = Drawable.createFromPath(HuanxinUtil.get().generateAvatar(context,name).getPath());
        // Blur radius 10 is passed to BlurTransformation, and bitmapTransform applies the blur to
        // the decoded bitmap.
        Glide.with(context).load(imageUrl)
                .placeholder(drawable)
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .bitmapTransform(new BlurTransformation(context, 10))
                .into(imageView);
    }
}
