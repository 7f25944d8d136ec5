/*
 * Implements a single-choice picker as a LinearLayout showing a caption, the selected label and an
 * arrow; a click opens a modal ListPopupWindow listing every label. The selected index lives in
 * one field. setSelection updates that field together with the shown text and the content
 * description, and popup item clicks go through setSelection before dismissing. The popup's width
 * and horizontal offset are clamped to the visible window frame, and the popup is dismissed when
 * the view leaves its window.
 */
package com.veldario.buspassenger;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

/** Themed picker that shows its labels in a popup list and reports the selected index. */
final class TravelChoiceField extends LinearLayout {
 private final String title;private final String[] labels;private final QmxTheme theme;
 private final LinearLayout selectedText;private int selected;private ListPopupWindow popup;
 TravelChoiceField(Context context,String title,String[] labels) {
  // labels is cloned, so later changes to the caller's array do not alter the choices.
  super(context);theme=new QmxTheme(context);this.title=title;this.labels=labels.clone();
  setOrientation(VERTICAL);setPadding(dp(10),dp(10),dp(10),dp(10));
  setBackground(new RippleDrawable(ColorStateList.valueOf(
   (theme.accent&0xffffff)|0x22000000),theme.shape(context,theme.card,14),null));
  LinearLayout caption=textBlock(title,12,theme.muted);
  addView(caption,new LayoutParams(-1,-2));
  // The 56dp minimum keeps a large enough touch target.
  LinearLayout selectedRow=new LinearLayout(context);selectedRow.setGravity(Gravity.CENTER_VERTICAL);selectedRow.setMinimumHeight(dp(56));
  LayoutParams p=new LayoutParams(-1,-2);p.topMargin=dp(6);addView(selectedRow,p);
  selectedText=new LinearLayout(context);selectedText.setOrientation(VERTICAL);
  selectedRow.addView(selectedText,new LayoutParams(0,-2,1));
  TextView arrow=new TextView(context);arrow.setText("\u25be");arrow.setTextSize(16);arrow.setTextColor(theme.muted);
  arrow.setGravity(Gravity.CENTER);arrow.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
  selectedRow.addView(arrow,new LayoutParams(dp(18),-2));
  // Because setSelection(0) runs here, an empty labels array makes the constructor throw
  // IllegalArgumentException; at least one label is required.
  setFocusable(true);setClickable(true);setOnClickListener(view->openChoices());setSelection(0);}
 /**
  * Converts dp to pixels with rounding. For example, 10dp at density 2.75 is 27.5, which rounds to
  * 28px.
  */
 private int dp(int value){return Math.round(value*getResources().getDisplayMetrics().density);}
 private LinearLayout textBlock(String value,int size,int color){
  LinearLayout rows=new LinearLayout(getContext());rows.setOrientation(VERTICAL);
  // Bilingual labels are split into two stacked, wrapping lines.
  String[] parts="zhvi".equals(AppLanguage.current(getContext()))?value.split("\\n| / ",2):new String[]{value};
  for(int i=0;i<parts.length;i++){
   TextView row=new TextView(getContext());row.setText(parts[i]);row.setTextSize(size);row.setTextColor(color);
   row.setSingleLine(false);row.setEllipsize(null);row.setIncludeFontPadding(true);row.setLineSpacing(dp(2),1);
   row.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
   LayoutParams p=new LayoutParams(-1,-2);if(i>0)p.topMargin=dp(3);rows.addView(row,p);}
  return rows;
 }
 int getSelectedItemPosition(){return selected;}
 void setSelection(int index){
  // An out-of-range index throws before any state changes, so the previous selection and display
  // stay as they were.
  if(index<0||index>=labels.length)throw new IllegalArgumentException("Invalid choice");selected=index;
  selectedText.removeAllViews();selectedText.addView(textBlock(labels[index],14,theme.text),new LayoutParams(-1,-2));
  setContentDescription(title+": "+labels[index]);requestLayout();}
 private void openChoices(){
  // Returns without opening when the field is disabled, has no labels, or already has a popup
  // showing.
  if(!isEnabled()||labels.length==0||(popup!=null&&popup.isShowing()))return;
  if(getContext() instanceof NativeScreen)((NativeScreen)getContext()).hideKeyboard();
  Rect visibleFrame=new Rect();getWindowVisibleDisplayFrame(visibleFrame);
  if(visibleFrame.width()<=0)visibleFrame.set(0,0,getResources().getDisplayMetrics().widthPixels,
   getResources().getDisplayMetrics().heightPixels);
  // Keep the popup inside the visible frame with a margin on each side.
  int availableWidth=Math.max(1,visibleFrame.width()-dp(24));
  // Width is at least 260dp or the field's own width, capped at the frame width minus 24dp. For
  // example, with a 1080px frame at density 3, the cap is 1008 and a 900px field gives a width of
  // 900.
  int width=Math.min(availableWidth,Math.max(dp(260),getWidth()));
  int[] anchor=new int[2];getLocationOnScreen(anchor);
  // Keeps the left edge at least 12dp inside the frame and the right edge 12dp from its right.
  // Continuing the example with the anchor at 150: min(150, 1080−36−900=144) = 144, then max(36,
  // 144) = 144, so the offset is −6.
  int x=Math.max(visibleFrame.left+dp(12),Math.min(anchor[0],
   visibleFrame.right-dp(12)-width));
  popup=new ListPopupWindow(getContext());popup.setAnchorView(this);popup.setWidth(width);
  popup.setHeight(LayoutParams.WRAP_CONTENT);popup.setHorizontalOffset(x-anchor[0]);
  popup.setVerticalOffset(dp(4));popup.setModal(true);popup.setInputMethodMode(ListPopupWindow.INPUT_METHOD_NOT_NEEDED);
  popup.setBackgroundDrawable(theme.shape(getContext(),theme.card,14));
  popup.setAdapter(new BaseAdapter(){@Override public int getCount(){return labels.length;}
   @Override public String getItem(int position){return labels[position];}
   @Override public long getItemId(int position){return position;}
   // A new row is built for every position; the recycled view argument is ignored.
   @Override public View getView(int position,View ignored,ViewGroup parent){
    LinearLayout row=new LinearLayout(getContext());row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(dp(14),dp(12),dp(14),dp(12));row.setMinimumHeight(dp(56));
    row.setLayoutParams(new AbsListView.LayoutParams(-1,-2));
    row.setContentDescription(labels[position]);
    row.addView(textBlock(labels[position],15,theme.text),new LayoutParams(0,-2,1));
    // The check mark and selected state reflect the selection at the moment the row is built.
    TextView mark=new TextView(getContext());mark.setText(position==selected?"✓":"");mark.setTextSize(18);
    mark.setTextColor(QmxTheme.readable(theme.accent,theme.card));
    mark.setGravity(Gravity.CENTER);mark.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    row.addView(mark,new LayoutParams(dp(28),-2));row.setSelected(position==selected);return row;}});
  popup.setOnItemClickListener((parent,view,position,id)->{setSelection(position);popup.dismiss();});
  // ListPopupWindow.setSelection is only valid while the popup is showing, so it is called after
  // show to bring the current choice into view.
  popup.show();popup.setSelection(selected);}
 /**
  * Dismissing on detach keeps the popup from staying open after the anchor view leaves its window.
  */
 @Override protected void onDetachedFromWindow(){if(popup!=null)popup.dismiss();super.onDetachedFromWindow();}
 /**
  * Accessibility services are told this view is a Spinner.
  */
 @Override public CharSequence getAccessibilityClassName(){return Spinner.class.getName();}
}
