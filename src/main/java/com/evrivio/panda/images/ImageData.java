/*
 * Holds the parameters of one image load: source URL, user, default image resource, circle flags,
 * progress callback, context and target view. The view is kept through a WeakReference, so holding
 * this object does not keep the ImageView alive; check hasView before calling getView.
 */
package com.evrivio.panda.images;

import android.content.Context;
import android.widget.ImageView;

import com.evrivio.panda.http.IProgress;

import java.lang.ref.WeakReference;

public class ImageData {

	private String url;
	private String user;

	private boolean circle;
	private boolean circleBorder;
	private int imgDef;
	private IProgress progress;
	private Context ctx;
	private WeakReference<ImageView> viewReference;

	public Context getContext() {
		return ctx;
	}

	public void setContext(Context ctx) {
		this.ctx = ctx;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getImgDef() {
		return imgDef;
	}

	public void setImgDef(int imgDef) {
		this.imgDef = imgDef;
	}

	public IProgress getProgress() {
		return progress;
	}

	public void setProgress(IProgress progress) {
		this.progress = progress;
	}

	public boolean isCircle() {
		return circle;
	}

	public void setCircle(boolean circle) {
		this.circle = circle;
	}

	public boolean isCircleBorder() {
		return circleBorder;
	}

	public void setCircleBorder(boolean circleBorder) {
		this.circleBorder = circleBorder;
	}

	public WeakReference<ImageView> getViewReference() {
		return viewReference;
	}

	public void setViewReference(WeakReference<ImageView> viewReference) {
		this.viewReference = viewReference;
	}

	public boolean hasView() {
		// False both when no reference was set and when the ImageView has already been collected.
		return viewReference != null && viewReference.get() != null;
	}

	public ImageView getView() {
		// Dereferences viewReference directly, so it throws when no reference was set.
		return viewReference.get();
	}

}
