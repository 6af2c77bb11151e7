/*
 * Replaces Robolectric's WebView shadow so tests can see what the app sends without any network.
 * Each form post is kept as one "url body" string and the last find-dialog text is kept. Each
 * evaluated script is kept with its callback at the same index, so a test can later answer the
 * callback of a chosen script.
 */
package com.mb.unofficialopenuniversity;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView, also keeping what it posts, evaluates and finds. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {

	final List<String> posted = new ArrayList<String>();
	final List<String> scripts = new ArrayList<String>();
	/**
	 * Index i holds the callback for scripts.get(i).
	 */
	final List<ValueCallback<String>> callbacks = new ArrayList<ValueCallback<String>>();
	String found;

	@Implementation
	protected void postUrl(String url, byte[] postData) {
		// The body is decoded with the platform default charset; bodies in the tests are ASCII
		// once form-encoded.
		posted.add(url + " " + new String(postData));
	}

	@Implementation
	protected boolean showFindDialog(String text, boolean showIme) {
		found = text;
		return true;
	}

	@Override
	@Implementation
	protected void evaluateJavascript(String script, ValueCallback<String> callback) {
		// The callback is only stored, so a test answers it later through onReceiveValue.
		super.evaluateJavascript(script, callback);
		scripts.add(script);
		callbacks.add(callback);
	}
}
