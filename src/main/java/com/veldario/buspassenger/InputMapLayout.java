/*
 * Adds a button to a LinearLayout form that collapses every view tagged by mark inside it, either
 * on demand or while an EditText in the form has focus. When the form expands again, each panel
 * gets back its earlier visibility. Focus changes, layout passes and button clicks all go through
 * schedule, which keeps at most one update posted to the root. update recomputes the collapsed
 * state, the label and the panel visibilities. close detaches the listeners, restores the
 * remembered visibilities and removes the button, after which no update runs.
 */
package com.veldario.buspassenger;

import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Adds a toggle that hides the marked map panels in a form while one of its fields is being
 * edited, and restores them afterwards.
 */
final class InputMapLayout implements AutoCloseable {
private final NativeScreen screen;
private final LinearLayout scope;
private final Runnable beforeHide;
/**
 * Each panel's visibility as first seen, used to restore it on expand and on close; weak keys let
 * discarded panels drop out.
 */
private final WeakHashMap<View, Integer> visibility = new WeakHashMap<>();
private final Button toggle;
private final ViewTreeObserver.OnGlobalFocusChangeListener focus;
private final ViewTreeObserver.OnGlobalLayoutListener layout;
/**
 * Set by the button to collapse without editing; cleared when the keyboard closes or when the
 * button is pressed while collapsed.
 */
private boolean manual;
private boolean posted;
private boolean wasCollapsed;
private boolean closed;
/**
 * Keyboard state at the previous layout pass, used to catch the change from shown to hidden.
 */
private boolean imeSeen;

InputMapLayout(NativeScreen screen, LinearLayout scope, int index) {
	this(screen, scope, index, null);
}

InputMapLayout(NativeScreen screen, LinearLayout scope, int index, Runnable beforeHide) {
	this.screen = screen;
	this.scope = scope;
	this.beforeHide = beforeHide;
	focus = (oldFocus, newFocus) -> schedule();
	layout = () -> {
		if (closed) return;
		boolean visible = imeVisible();
		// When the keyboard has just been hidden, focus is taken from the form's field so
		// editing() turns false and the panels can return.
		if (imeSeen && !visible) {
			View focused = screen.getCurrentFocus();
			if (focused instanceof EditText && inside(focused)) focused.clearFocus();
			manual = false;
		}
		imeSeen = visible;
		schedule();
	};
	toggle = new Button(screen);
	toggle.setAllCaps(false);
	toggle.setMinHeight(screen.dp(48));
	toggle.setTextSize(13);
	screen.theme.style(toggle);
	// index is clamped to 0..childCount; for example 9 in a form with 4 children inserts at 4, the
	// end.
	scope.addView(toggle, Math.max(0, Math.min(index, scope.getChildCount())),
			new LinearLayout.LayoutParams(-1, -2));
	toggle.setOnClickListener(ignored -> {
		// While collapsed, a press clears manual and hides the keyboard; otherwise it forces the
		// collapse.
		if (collapsed()) {
			manual = false;
			screen.hideKeyboard();
		} else {
			manual = true;
		}
		schedule();
	});
	screen.root.getViewTreeObserver().addOnGlobalFocusChangeListener(focus);
	screen.root.getViewTreeObserver().addOnGlobalLayoutListener(layout);
	schedule();
}

static void mark(View view) {
	view.setTag(R.id.input_map_panel, Boolean.TRUE);
}

private boolean inside(View view) {
	View current = view;
	while (current != null) {
		if (current == scope) return true;
		current = current.getParent() instanceof View ? (View) current.getParent() : null;
	}
	return false;
}

private boolean editing() {
	View view = screen.getCurrentFocus();
	return view instanceof EditText && inside(view);
}

private boolean collapsed() { return manual || editing(); }

private String words(String zh, String vi, String en) {
	String language = AppLanguage.current(screen);
	return "vi".equals(language) ? vi : "en".equals(language) ? en
			: "zhvi".equals(language) ? vi + " / " + zh : zh;
}

private boolean imeVisible() {
	if (Build.VERSION.SDK_INT >= 30 && screen.root.getRootWindowInsets() != null)
		return screen.root.getRootWindowInsets().isVisible(WindowInsets.Type.ime());
	Rect frame = new Rect();
	screen.root.getWindowVisibleDisplayFrame(frame);
	// Before API 30, the keyboard counts as shown when more than 140 dp of the root view's height
	// lies below the visible frame.
	return screen.root.getRootView().getHeight() - frame.bottom > screen.dp(140);
}

private void schedule() {
	// posted merges bursts of focus and layout events into a single pending update.
	if (closed || posted) return;
	posted = true;
	screen.root.post(() -> {
		posted = false;
		if (!closed) update();
	});
}

private void collect(View view, List<View> out) {
	// A marked view is taken whole, and its children are not searched.
	if (Boolean.TRUE.equals(view.getTag(R.id.input_map_panel))) {
		out.add(view);
		return;
	}
	if (view instanceof ViewGroup) {
		ViewGroup group = (ViewGroup) view;
		for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
	}
}

private void update() {
	boolean editing = editing();
	boolean collapse = manual || editing;
	// beforeHide runs once on each change from expanded to collapsed, before any panel is hidden.
	if (collapse && !wasCollapsed && beforeHide != null) beforeHide.run();
	wasCollapsed = collapse;
	List<View> panels = new ArrayList<>();
	collect(scope, panels);
	// The button is hidden when the form has no marked panels.
	int panelVisibility = panels.isEmpty() ? View.GONE : View.VISIBLE;
	if (toggle.getVisibility() != panelVisibility) toggle.setVisibility(panelVisibility);
	String label = collapse
			? editing ? words("完成输入，显示地图", "Xong · hiện bản đồ", "Done · show map")
			: words("显示地图", "Hiện bản đồ", "Show map")
			: words("收起地图，方便填写", "Ẩn bản đồ để nhập thông tin", "Hide map to enter details");
	if (!label.contentEquals(toggle.getText())) toggle.setText(label);
	boolean changed = false;
	for (View panel : panels) {
		// Recorded only on first sight, before any collapse is applied here, so the stored value
		// is the panel's own visibility.
		if (!visibility.containsKey(panel)) visibility.put(panel, panel.getVisibility());
		int next = collapse ? View.GONE : visibility.get(panel);
		if (panel.getVisibility() != next) {
			panel.setVisibility(next);
			changed = true;
		}
	}
	// Hiding or showing panels while a field is focused moves the layout, so the caret is brought
	// back into view.
	if (editing && changed) revealFocused();
}

private void revealFocused() {
	View view = screen.getCurrentFocus();
	if (!(view instanceof EditText) || !inside(view)) return;
	EditText field = (EditText) view;
	field.post(() -> {
		if (closed || screen.getCurrentFocus() != field) return;
		int caret = 0;
		if (field.getLayout() != null) {
			// The selection end is clamped to the text length. At density 1, a caret line at 200
			// px asks for rows 176 to 272, cut to the field's height.
			int position = Math.max(0, Math.min(field.length(), field.getSelectionEnd()));
			int line = field.getLayout().getLineForOffset(position);
			caret = field.getCompoundPaddingTop() + field.getLayout().getLineTop(line)
					- field.getScrollY();
		}
		field.requestRectangleOnScreen(new Rect(0,
				Math.max(0, caret - screen.dp(24)), field.getWidth(),
				Math.min(field.getHeight(), caret + screen.dp(72))), false);
	});
}

@Override public void close() {
	if (closed) return;
	closed = true;
	ViewTreeObserver observer = screen.root.getViewTreeObserver();
	// Listeners can only be removed from a live observer.
	if (observer.isAlive()) {
		observer.removeOnGlobalFocusChangeListener(focus);
		observer.removeOnGlobalLayoutListener(layout);
	}
	for (Map.Entry<View, Integer> entry : visibility.entrySet())
		entry.getKey().setVisibility(entry.getValue());
	visibility.clear();
	if (toggle.getParent() instanceof ViewGroup) ((ViewGroup) toggle.getParent()).removeView(toggle);
}
}
