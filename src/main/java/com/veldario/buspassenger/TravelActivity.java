/*
 * Runs the travel listings screen: it checks for a session and an active membership, then shows
 * searchable listing pages, listing details, an editor for creating, updating or republishing a
 * listing, and report screens. Each screen starts with page(), which closes the map, input layout,
 * publish footer and terms dialog that the previous screen owned. A publish goes from editor()
 * through publishListing() and reviewLegal(), where the terms dialog and
 * SendAcceptanceTask/FinishAcceptanceTask record acceptance, and then to submit(). The request
 * stays in the draft vault until its receipt is checked, so a later launch offers a retry. Results
 * from other activities come back through onActivityResult, routed by request code.
 */
package com.veldario.buspassenger;

import static android.text.InputType.TYPE_CLASS_DATETIME;
import static android.text.InputType.TYPE_CLASS_NUMBER;
import static android.text.InputType.TYPE_CLASS_PHONE;
import static android.text.InputType.TYPE_CLASS_TEXT;
import static android.text.InputType.TYPE_DATETIME_VARIATION_DATE;
import static android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL;
import static android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class TravelActivity extends NativeScreen {
    /**
     * account is the /v1/account response; the user id and membership generation are read from it
     * for draft keys and terms receipts. pending is the publish body waiting for a confirmed
     * receipt; while it is non-null, edits, plan and photo changes, activity results and back
     * presses are refused.
     */
    private JSONObject account, pending;
    /**
     * publishScope gets a new random UUID when the editor opens and whenever photos or plan places
     * change; it feeds the terms reading key, so a remembered reading applies only to unchanged
     * content. draftKey is "travel-save:" plus user id and generation, and pendingPath is the
     * endpoint the pending body goes to.
     */
    private String publishScope, draftKey, pendingPath;
    /**
     * Holds the serialized {path, payload} of an unconfirmed publish under draftKey, so gate() can
     * offer a retry after a restart.
     */
    private NativeVault draftVault;
    /**
     * planEnabled mirrors the server's listingTravelPlan capability; travelPlan is only sent when
     * planChanged is also true. loadingTerms blocks a second terms load and photo changes while
     * one is in flight.
     */
    private boolean planEnabled, planChanged, loadingTerms;
    /**
     * The draft plan has origin, destination and a stops array, which receivePlan and the add
     * button cap at 20 entries.
     */
    private JSONObject planDraft = TravelPlan.empty();
    private LinearLayout planPanel, publishFooter;
    /**
     * planIndex, planView, planToken and planSnapshot are captured in planPick and checked in
     * receivePlan, so a picked place is applied only to the same screen, session and unchanged
     * draft.
     */
    private int planIndex, planView;
    private String planToken, planSnapshot;
    /**
     * searchNear holds coordinates rounded to a 0.05 degree grid in onActivityResult before they
     * go into the search body as "near".
     */
    private JSONObject location, serviceArea, searchNear;
    private TextView locationLabel, serviceAreaLabel;
    private LinearLayout locationCardHost, serviceCardHost;
    private ServiceAreaMap serviceMap;
    private InputMapLayout inputLayout;
    /**
     * photoBusy is true while picked images are prepared off the UI thread; add and remove buttons
     * are disabled meanwhile.
     */
    private boolean photoEnabled, photoBusy;
    /**
     * mapHostStarted and mapHostResumed follow the activity lifecycle so a map created later can
     * be brought to the same state; checkingNavigation stops overlapping navigation checks.
     */
    private boolean mapHostStarted, mapHostResumed, checkingNavigation;
    private LinearLayout photoPanel;
    private int photoView;
    private String photoToken;
    /**
     * Prepared photo payloads, at most 9, which are sent as "images" when photoEnabled.
     */
    private JSONArray photos = new JSONArray();
    private TextView externalStatus;
    private boolean preparingPublish;
    private boolean externalEnabled;
    private TravelTermsDialog publicationDialog;
    /**
     * Search state below survives listing() rebuilds and is sent with each search request.
     */
    private String sort = "newest";
    /**
     * translatedQuery belongs to the current searchQuery and is cleared whenever the query text
     * changes.
     */
    private String translatedQuery = "";
    private String searchArea = "";
    private String listingKind = "";
    private String listingCategory = "";
    private String searchQuery = "";
    private LinearLayout searchBar;
    private EditText searchInput;
    private boolean mine;
    /**
     * offset counts the page start for "my listings" and display; cursor is the server's next-page
     * token for public search, reset when offset returns to 0.
     */
    private int offset;
    private String cursor;
    /**
     * Editor inputs by key, in insertion order; value() reads from here, and editor() clears it so
     * keys from a previous editor never linger.
     */
    private final Map<String,EditText> fields = new LinkedHashMap<>();
        /**
         * Posts the periodic search reload on the main thread; onDestroy removes all its pending
         * callbacks.
         */
        private final Handler refreshHandler=new Handler(Looper.getMainLooper());
    private LinearLayout morePanel;
    /**
     * Each lifecycle step is forwarded to the service map, if one exists, and recorded in the
     * flags above for maps created later.
     */
    @Override protected void onStart(){super.onStart();mapHostStarted=true;if(serviceMap!=null)serviceMap.start();}
    @Override protected void onResume(){super.onResume();mapHostResumed=true;if(serviceMap!=null)serviceMap.resume();}
    @Override protected void onPause(){mapHostResumed=false;if(serviceMap!=null)serviceMap.pause();super.onPause();}
    @Override protected void onStop(){mapHostStarted=false;if(serviceMap!=null)serviceMap.stop();super.onStop();}
    @Override public void onLowMemory(){super.onLowMemory();if(serviceMap!=null)serviceMap.lowMemory();}

    /**
     * Adds the read-only service map for a listing, whose tap action runs navigateListing with the
     * same item.
     */
    private void showServiceMap(JSONObject item) {
        serviceMap=ServiceAreaMap.create(this,item,()->navigateListing(item));
        // When ServiceAreaMap.create gives null, only an explanatory label is shown and no map is
        // kept.
        if(serviceMap==null){label("\u53d1\u5e03\u8005\u672a\u516c\u5f00\u5bfc\u822a\u4f4d\u7f6e\uff0c\u8bf7\u8054\u7cfb\u786e\u8ba4\u3002",14);return;}
        body.addView(serviceMap,new LinearLayout.LayoutParams(-1,-2));
        // The map may be created after onStart or onResume already ran, so it is started or
        // resumed here to match the host.
        if(mapHostStarted)serviceMap.start();
        if(mapHostResumed)serviceMap.resume();
    }

    private void navigateListing(JSONObject item){
        // Reload the listing first and navigate only if its id, version and destination are unchanged.
        if(checkingNavigation||!mapHostResumed)return;
        // The guard is cleared in both the success and the failure callbacks, so taps while the
        // check runs are ignored but a later tap works.
        checkingNavigation=true;
        // The revision and token are captured so the UI callback can pass them to valid() and drop
        // a reply that belongs to a screen or session that is no longer current.
        int current=revision;String token=api.session.token();
        worker.execute(()->{try{
            // The token captured on the UI thread goes with the request, so a session switch
            // during the call does not change which session it uses.
            JSONObject data=api.requestForSession("/v1/travel/listings/"+item.optString("id"),null,token);
            runOnUiThread(()->{checkingNavigation=false;if(!valid(current,token)||!mapHostResumed)return;
            JSONObject fresh=data.optJSONObject("listing");
            // Both destinations come from ServiceAreaMap.destination; either may be null when the
            // listing exposes no usable point.
            LatLng freshDestination=fresh==null?null:ServiceAreaMap.destination(fresh),old=ServiceAreaMap.destination(item);
            // Navigation is refused if the listing is gone, has another id or version, lacks a
            // destination, or its destination moved; for example version 3 shown but version 4
            // fetched shows the refresh notice.
            if(fresh==null||!fresh.optString("id").equals(item.optString("id"))||fresh.optInt("version")!=item.optInt("version")||freshDestination==null||!freshDestination.equals(old)){notice.setText(t("\u4fe1\u606f\u5df2\u53d8\u5316\u6216\u4e0d\u518d\u6709\u6548\uff0c\u8bf7\u5237\u65b0\u540e\u518d\u5bfc\u822a\u3002"));return;}
            // Locale.US keeps a dot as decimal separator on every device; a destination of
            // 10.7769, 106.7009 becomes "10.776900,106.700900" for the map search target.
            BusNavigation.chooseUrl(this,MapsBrowserTarget.search(String.format(Locale.US,"%.6f,%.6f",freshDestination.latitude,freshDestination.longitude)));});
        }catch(Exception ignored){runOnUiThread(()->{checkingNavigation=false;if(valid(current,token)&&mapHostResumed)notice.setText(t("\u6682\u65f6\u65e0\u6cd5\u6838\u5bf9\u5730\u70b9\uff0c\u8bf7\u5237\u65b0\u6216\u8054\u7cfb\u53d1\u5e03\u8005\u3002"));});}});
    }

    /**
     * Rebuilds the photo panel from photos; it is called after every photo, capability or
     * busy-state change, and does nothing when the editor is not open.
     */
    private void drawPhotos(){
        if(photoPanel==null)return;
        photoPanel.removeAllViews();
        // label() and button() add to whatever body points at, so body is pointed at photoPanel
        // while drawing and restored at the end.
        LinearLayout surface=body;body=photoPanel;
        label("\u670d\u52a1\u56fe\u7247\uff08\u9009\u586b\uff09",17);label("\u6700\u591a9\u5f20\u51fa\u884c\u9700\u6c42\u6216\u670d\u52a1\u7167\u7247\uff0c\u786e\u8ba4\u53d1\u5e03\u540e\u5c55\u793a\u3002",14);
        // Photos whose thumbnail cannot be decoded are skipped but stay in photos; index is copied
        // per iteration for the remove lambda.
        for(int i=0;i<photos.length();i++){int index=i;JSONObject photo=photos.optJSONObject(i);Bitmap bitmap=TravelPhotos.thumbnail(photo);if(bitmap==null)continue;
            ImageView view=new ImageView(this);view.setImageBitmap(bitmap);view.setScaleType(ImageView.ScaleType.CENTER_CROP);body.addView(view,new LinearLayout.LayoutParams(-1,dp(140)));
            view.setOnClickListener(v->showPhoto(photo));
            // The click rechecks pending, loadingTerms and photoBusy because state may change
            // after the button was drawn; the panel is redrawn right after a removal, so every
            // remaining button's index matches photos again.
            Button remove=button("\u79fb\u9664\u56fe\u7247",()->{if(pending==null&&!loadingTerms&&!photoBusy){photos.remove(index);publishScope="publish:"+UUID.randomUUID();drawPhotos();}});remove.setEnabled(photoEnabled&&!photoBusy&&pending==null&&!loadingTerms);}
        // The revision and token are saved before the picker opens and checked by receivePhotos;
        // request code 907 routes the result back there.
        Button add=button(photoBusy?"\u6b63\u5728\u5904\u7406\u56fe\u7247\u2026":"\u6dfb\u52a0\u56fe\u7247",()->{photoView=revision;photoToken=api.session.token();Intent picker=new Intent(Intent.ACTION_OPEN_DOCUMENT).putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);startActivityForResult(picker,907);});
        // Adding is allowed only below 9 photos and when photos, terms and publish are all idle.
        add.setEnabled(photoEnabled&&!photoBusy&&photos.length()<9&&pending==null&&!loadingTerms);
        if(!photoEnabled)label("\u56fe\u7247\u53d1\u5e03\u529f\u80fd\u6b63\u5728\u66f4\u65b0\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002",14);
        body=surface;
    }

    /**
     * Opens the full bitmap in a scrollable dialog; if TravelPhotos.bitmap gives null, nothing is
     * shown.
     */
    private void showPhoto(JSONObject photo){Bitmap bitmap=TravelPhotos.bitmap(photo);if(bitmap==null)return;ImageView view=new ImageView(this);view.setImageBitmap(bitmap);view.setAdjustViewBounds(true);view.setScaleType(ImageView.ScaleType.FIT_CENTER);ScrollView scroll=new ScrollView(this);scroll.addView(view);QmxTheme.dialog(this).setView(scroll).setPositiveButton(t("\u5173\u95ed"),null).show();}

    /**
     * Shows at most the first 9 images of a listing or report snapshot as tappable 160dp
     * thumbnails; null images or undecodable entries add nothing.
     */
    private void detailPhotos(JSONArray images){if(images==null)return;for(int i=0;i<Math.min(9,images.length());i++){JSONObject photo=images.optJSONObject(i);Bitmap bitmap=TravelPhotos.thumbnail(photo);if(bitmap==null)continue;ImageView view=new ImageView(this);view.setImageBitmap(bitmap);view.setScaleType(ImageView.ScaleType.CENTER_CROP);view.setContentDescription(t("\u670d\u52a1\u56fe\u7247\uff08\u9009\u586b\uff09"));body.addView(view,new LinearLayout.LayoutParams(-1,dp(160)));view.setOnClickListener(v->showPhoto(photo));}}

    /**
     * Before the base page() runs, objects owned by the old screen are closed and references
     * dropped; clearing photoPanel makes drawPhotos and receivePhotos no-ops until an editor makes
     * a new panel.
     */
    @Override protected void page(String title){if(inputLayout!=null){inputLayout.close();inputLayout=null;}if(serviceMap!=null){serviceMap.close();serviceMap=null;}if(publishFooter!=null){root.removeView(publishFooter);publishFooter=null;}if(publicationDialog!=null)publicationDialog.dialog.dismiss();loadingTerms=false;photoPanel=null;photoBusy=false;super.page(title);}
    /**
     * Accepts a receipt only if it is marked accepted and matches the document id, version and
     * content hash, business "bus", the account id and generation, one of four language codes, and
     * carries a non-empty acceptedAt.
     */
    private static boolean validReceipt(JSONObject result,JSONObject legal,String accountId,int generation){
        JSONObject receipt=result.optJSONObject("receipt");return result.optBoolean("accepted")&&receipt!=null&&receipt.optString("documentId").equals(legal.optString("id"))&&receipt.optString("version").equals(legal.optString("version"))&&receipt.optString("contentHash").equals(legal.optString("contentHash"))&&"bus".equals(receipt.optString("business"))&&accountId.equals(receipt.optString("accountId"))&&receipt.optInt("generation")==generation&&Arrays.asList("zh","vi","en","zhvi").contains(receipt.optString("language"))&&!receipt.optString("acceptedAt").isEmpty();}
    /**
     * Uses the editor's current publishScope, so any photo or plan change made since a terms
     * reading forms a new key.
     */
    private void publishReview(JSONObject listing,String action,TranslationPreview.Confirm next){reviewLegal(publishScope,listing,action,next);}
    /**
     * Loads the terms document and the account's acceptance status, shows the terms dialog, and
     * calls next with the selected translation only after acceptance is confirmed and checked.
     */
    private void reviewLegal(String scope,JSONObject listing,String action,TranslationPreview.Confirm next){
        // A second call is ignored while terms load or a terms dialog is open.
        if(loadingTerms||(publicationDialog!=null&&publicationDialog.dialog.isShowing()))return;loadingTerms=true;
        // Both requests run in one background task and return as one object with "document" and
        // "acceptance" entries.
        task(null,()->data("document",api.request("/v1/travel/legal",null),"acceptance",api.request("/v1/travel/legal/acceptance",null)),result->{
            JSONObject legal=result.getJSONObject("document"),status=result.getJSONObject("acceptance");loadingTerms=false;
            // Throwing here sends the result to the failure path instead of showing terms that are
            // unpublished, unreconciled or have unverified translations.
            if(!"published".equals(legal.optString("status"))||!legal.optBoolean("termsReconciled")||!legal.optBoolean("translationsVerified"))throw new Exception("Terms not published");
            String language=AppLanguage.current(this),token=api.session.token(),userId=account.getJSONObject("user").getString("id");int generation=account.getJSONObject("membership").getInt("generation");
            // The reading key ties a terms reading to user, generation, scope and the exact
            // document id, version and hash; any change yields a different key.
            int current=revision;String key=TravelLegalContext.key(userId,generation,scope,legal.optString("id"),legal.optString("version"),legal.optString("contentHash"));
            // accepted is true only when the existing receipt passes validReceipt. Single-element
            // arrays let the lambdas below set the chosen translation and refer to the dialog
            // while it is still being built.
            TravelLegalReadMemory reading=new TravelLegalReadMemory(this);boolean accepted=validReceipt(status,legal,userId,generation);JSONObject[] translation={null};final TravelTermsDialog[] dialog=new TravelTermsDialog[1];
            dialog[0]=new TravelTermsDialog(this,legalText(legal,language),action,()->{
                if(!valid(current,token)||!language.equals(AppLanguage.current(this))){dialog[0].dialog.dismiss();return;}// The session or display language changed since the terms were shown; close without accepting.
                // The translation chosen at submit time is handed to the worker; later changes in
                // the preview do not affect this submission.
                JSONObject selected=translation[0];worker.execute(new SendAcceptanceTask(this,token,accepted,legal,generation,language,userId,current,dialog[0],reading,key,next,selected));
            },()->TranslationPreview.open(this,api,"listing",listing,t->{if(valid(current,token)&&dialog[0].dialog.isShowing()){translation[0]=t;dialog[0].preview.setText(t(t==null?"\u7ffb\u8bd1\u5e76\u786e\u8ba4\uff08\u9009\u586b\uff09":"\u8bd1\u6587\u5df2\u786e\u8ba4 \u00b7 \u91cd\u65b0\u9009\u62e9"));dialog[0].status(t(t==null?"\u5c06\u53d1\u5e03\u539f\u6587\uff0c\u53ef\u76f4\u63a5\u70b9\u51fb\u53d1\u5e03\u3002":"\u5df2\u9009\u62e9\u8bd1\u6587\uff0c\u70b9\u51fb\u53d1\u5e03\u540e\u63d0\u4ea4\u3002"));}}));
            // The translation preview is hidden for contact and retry flows, which pass a null
            // listing. The earlier reading is reused only when the receipt is valid and the read
            // memory holds this key with the same acceptedAt.
            publicationDialog=dialog[0];if(listing==null)publicationDialog.preview.setVisibility(View.GONE);publicationDialog.show();if(accepted&&reading.contains(key,status.getJSONObject("receipt").optString("acceptedAt")))publicationDialog.reuseReading();
        });
    }
    // Called by SendAcceptanceTask from the terms dialog's submit callback in reviewLegal.
    void sendAcceptance(String token,boolean accepted,JSONObject legal,int generation,String language,String userId,int current,TravelTermsDialog dialog,TravelLegalReadMemory reading,String key,TranslationPreview.Confirm next,JSONObject selected){try{
        // Runs on the worker; if the session token changed since the dialog was opened, nothing is
        // sent and the dialog stays as is.
        if(!Objects.equals(token,api.session.token()))return;
        // With a valid receipt already on file no body is sent; otherwise the acceptance is posted
        // with document id, version, hash, business, generation and language. Either way the
        // returned receipt is checked below.
        JSONObject response=api.requestForSession("/v1/travel/legal/acceptance",accepted?null:data("documentId",legal.optString("id"),"version",legal.optString("version"),"contentHash",legal.optString("contentHash"),"business","bus","generation",generation,"language",language,"accepted",true),token);
        // Same conditions as validReceipt, applied to the fresh response; any mismatch becomes the
        // failure message in the dialog.
        JSONObject receipt=response.getJSONObject("receipt");if(!response.optBoolean("accepted")||!receipt.optString("documentId").equals(legal.optString("id"))||!receipt.optString("version").equals(legal.optString("version"))||!receipt.optString("contentHash").equals(legal.optString("contentHash"))||!"bus".equals(receipt.optString("business"))||!userId.equals(receipt.optString("accountId"))||receipt.optInt("generation")!=generation||!Arrays.asList("zh","vi","en","zhvi").contains(receipt.optString("language"))||receipt.optString("acceptedAt").isEmpty())throw new Exception("Invalid acceptance receipt");
        // Completion runs on the UI thread, where screen, language, dialog and consent are checked
        // again.
        runOnUiThread(new FinishAcceptanceTask(this,current,token,language,dialog,reading,key,receipt,next,selected));
    }catch(Exception failure){runOnUiThread(()->{if(valid(current,token)&&dialog.dialog.isShowing())dialog.failed(t("\u6761\u6b3e\u786e\u8ba4\u672a\u5b8c\u6210\uff0c\u8bf7\u91cd\u8bd5\uff1b\u5c1a\u672a\u53d1\u5e03\u3002")+(!(failure instanceof BusApi.ApiException)||((BusApi.ApiException)failure).code.isEmpty()?"":"\n"+((BusApi.ApiException)failure).code));});}}
    // Called by FinishAcceptanceTask once the acceptance receipt has been checked.
    void finishAcceptance(int current,String token,String language,TravelTermsDialog dialog,TravelLegalReadMemory reading,String key,JSONObject receipt,TranslationPreview.Confirm next,JSONObject selected){if(valid(current,token)&&language.equals(AppLanguage.current(this))&&dialog.dialog.isShowing()&&dialog.consent.accepted()){reading.remember(key,receipt.optString("acceptedAt"));dialog.dialog.dismiss();next.done(selected);}}
    /**
     * Vault is created before gate() because gate reads any saved draft.
     */
    @Override public void onCreate(Bundle b){super.onCreate(b);draftVault=new NativeVault(this);gate();}
    /**
     * Without a session token the screen only offers a button to AccountActivity and finishes when
     * it is used.
     */
    private void gate(){page("\u51fa\u884c\u670d\u52a1");if(api.session.token()==null){button("\u767b\u5f55",()->{startActivity(new Intent(this,AccountActivity.class));finish();});return;}
        // A missing or non-active membership shows only a button to MembershipActivity.
        call("/v1/account",null,d->{account=d;JSONObject m=d.optJSONObject("membership");if(m==null||!"active".equals(m.optString("status"))){button("\u67e5\u770b\u51fa\u884c\u4e1a\u52a1\u72b6\u6001",()->{startActivity(new Intent(this,MembershipActivity.class));finish();});return;}
            // A saved draft puts the screen into retry-only mode with pending restored. The retry
            // button starts with an empty action and gets its listener afterwards because
            // retryPending needs the Button itself.
            draftKey="travel-save:"+d.getJSONObject("user").getString("id")+":"+m.getInt("generation");String raw=draftVault.get(draftKey);if(raw!=null){JSONObject saved=new JSONObject(raw);pending=saved.getJSONObject("payload");pendingPath=saved.getString("path");page("\u7ed3\u679c\u5c1a\u672a\u786e\u8ba4\uff0c\u8bf7\u91cd\u8bd5\u539f\u8bf7\u6c42\u3002");label(pending.getJSONObject("listing").optString("description"),17);Button retry=button("\u91cd\u8bd5\u539f\u53d1\u5e03\u8bf7\u6c42",()->{});retry.setOnClickListener(v->retryPending(retry));return;}
            // Missing kind or category extras become "", meaning all; a listingId extra opens that
            // listing's detail instead of the list.
            listingKind=getIntent().getStringExtra("kind")==null?"":getIntent().getStringExtra("kind");listingCategory=getIntent().getStringExtra("category")==null?"":getIntent().getStringExtra("category");if(getIntent().hasExtra("listingId"))detail(data("id",getIntent().getStringExtra("listingId"),"title",t("\u51fa\u884c\u670d\u52a1"),"isMine",getIntent().getBooleanExtra("isMine",false)),false);else listing(false,0);});}

    /**
     * Builds the public search list or, with own true, the user's own listings starting at from,
     * and requests the page.
     */
    private void listing(boolean own,int from){
        // Only a return to the first page forgets the cursor; "next page" sets cursor before
        // calling here with from+20.
        preparingPublish=false;mine=own;offset=from;if(from==0)cursor=null;page(own?"\u6211\u7684\u53d1\u5e03":"\u51fa\u884c\u670d\u52a1\u4e0e\u9700\u6c42");
        // The search bar is attached to root, not body, so it is removed here before a new one is
        // added below.
        if(searchBar!=null)root.removeView(searchBar);
        // visible collects one redraw action per card; changing the translation language reruns
        // them without reloading the page.
        List<Runnable>visible=new ArrayList<>();translationLanguagePicker(()->{for(Runnable change:visible)change.run();});
        // items is an empty container placed above the controls built next; drawListingPage fills
        // it when the request returns.
        final LinearLayout tail=body;final LinearLayout items=new LinearLayout(this);items.setOrientation(LinearLayout.VERTICAL);body.addView(items);body=tail;
        // Empty strings at index 0 mean "all", so an unset kind or category selects the first
        // entry.
        String[]kinds=new String[]{"","offer","request"},categories=new String[]{"","motorcycle","taxi","private_car"};TravelChoiceField kind,category;{TravelChoiceField[]choices=listingSelectors(new String[]{"\u5168\u90e8","\u63d0\u4f9b\u670d\u52a1","\u5bfb\u627e\u670d\u52a1"},new String[]{"\u5168\u90e8","\u6469\u6258\u8f66","\u51fa\u79df\u8f66","\u79c1\u4eba\u6c7d\u8f66"});kind=choices[0];category=choices[1];}kind.setSelection(Arrays.asList(kinds).indexOf(listingKind));category.setSelection(Arrays.asList(categories).indexOf(listingCategory));
        // The current selections are saved before reloading so the new page keeps them.
        button("\u67e5\u770b\u4fe1\u606f",()->{listingKind=kinds[kind.getSelectedItemPosition()];listingCategory=categories[category.getSelectedItemPosition()];listing(false,0);});
        // The button is built with an empty action and restyled; its real listener copies the
        // selected kind and category so editor(null) starts with them.
        Button publish=button("\u53d1\u5e03\u51fa\u884c\u4fe1\u606f",()->{});publish.setTag("primary");theme.style(publish);publish.setTextSize(14);publish.setPadding(dp(16),dp(6),dp(16),dp(6));LinearLayout.LayoutParams top=new LinearLayout.LayoutParams(-2,-2);top.gravity=Gravity.START;top.topMargin=dp(12);top.bottomMargin=dp(4);publish.setLayoutParams(top);publish.setOnClickListener(v->{listingKind=kinds[kind.getSelectedItemPosition()];listingCategory=categories[category.getSelectedItemPosition()];editor(null);});
        // Toggles the collapsed panel of secondary actions built below.
        button("\u6211\u7684\u53d1\u5e03\u4e0e\u8bf4\u660e",()->morePanel.setVisibility(morePanel.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE));
        // body is pointed at morePanel so the next buttons land inside it, then restored.
        morePanel=new LinearLayout(this);morePanel.setOrientation(LinearLayout.VERTICAL);body.addView(morePanel);LinearLayout topHost=body;body=morePanel;
        button("\u6211\u7684\u53d1\u5e03",()->listing(true,0));button("\u6211\u7684\u4e3e\u62a5",()->reports(false,0));button("\u51fa\u884c\u4f9b\u9700\u5e73\u53f0\u8bf4\u660e",()->legal(()->{}));
        body=topHost;morePanel.setVisibility(View.GONE);
        // Side padding centres the bar at most 700dp wide: at 1000px width with density 1 it is
        // (1000-700)/2 = 150px, never below 16dp. Buttons go on their own row on narrow screens,
        // large fonts or "zhvi".
        searchBar=new LinearLayout(this);searchBar.setOrientation(LinearLayout.VERTICAL);searchBar.setTag("surface");int side=Math.max(dp(16),(getResources().getDisplayMetrics().widthPixels-dp(700))/2);searchBar.setPadding(side,dp(8),side,dp(8));LinearLayout fields=new LinearLayout(this);fields.setGravity(Gravity.CENTER_VERTICAL);searchBar.addView(fields,new LinearLayout.LayoutParams(-1,-2));EditText input=searchInput=new EditText(this);input.setSingleLine(true);input.setTextSize(14);input.setMinHeight(dp(48));input.setHint(t("\u641c\u7d22\u51fa\u884c\u4fe1\u606f"));input.setText(searchQuery);input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(240)});fields.addView(input,new LinearLayout.LayoutParams(0,-2,1));Button search=new Button(this);search.setText(t("\u641c\u7d22"));search.setTag("primary");Button filter=new Button(this);filter.setText(t("\u7b5b\u9009"));boolean stack=getResources().getConfiguration().screenWidthDp<400||getResources().getConfiguration().fontScale>1.15f||"zhvi".equals(AppLanguage.current(this));LinearLayout actionRow=fields;if(stack){actionRow=new LinearLayout(this);LinearLayout.LayoutParams row=new LinearLayout.LayoutParams(-1,-2);row.topMargin=dp(6);searchBar.addView(actionRow,row);}for(Button b:new Button[]{search,filter}){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(stack?0:-2,-2,stack?1:0);if(!stack||b==filter)p.setMarginStart(dp(8));actionRow.addView(b,p);}root.addView(searchBar);
        theme.style(searchBar);for(Button b:new Button[]{search,filter}){b.setTextSize(14);b.setMinWidth(0);b.setMinimumWidth(0);b.setSingleLine(false);b.setPadding(dp(12),dp(6),dp(12),dp(6));}
        // A changed query clears translatedQuery, since the translation belonged to the old text.
        // The filter button saves the typed text the same way before opening options.
        Runnable run=()->{hideKeyboard();String next=val(input);if(!next.equals(searchQuery))translatedQuery="";searchQuery=next;listing(false,0);};search.setOnClickListener(v->run.run());input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);input.setOnEditorActionListener((v,a,e)->{run.run();return true;});filter.setOnClickListener(v->{if(!val(input).equals(searchQuery))translatedQuery="";searchQuery=val(input);searchOptions();});
        // The report-handling entry is added to morePanel only when the server reports
        // canReviewReports.
        call("/v1/travel/reports/capabilities",null,d->{if(d.optBoolean("canReviewReports")){LinearLayout parent=body;body=morePanel;button("\u5e73\u53f0\u4e3e\u62a5\u5ba1\u6838",()->reports(true,0));body=parent;}});
        // Optional criteria are put only when set, so absent kind, category, near or cursor are
        // omitted rather than sent empty.
        JSONObject queryBody=data("sort",sort,"query",searchQuery,"translatedQuery",translatedQuery,"area",searchArea,"limit",20);try{if(!listingKind.isEmpty())queryBody.put("kind",listingKind);if(!listingCategory.isEmpty())queryBody.put("category",listingCategory);if(searchNear!=null)queryBody.put("near",searchNear);if(cursor!=null)queryBody.put("cursor",cursor);}catch(Exception e){error(e);}
        // Own listings page by offset with a GET; public search posts queryBody and pages by
        // cursor.
        call(own?"/v1/travel/listings/mine?offset="+from+"&limit=20":"/v1/travel/listings/search",own?null:queryBody,new ListingPageDone(this,items,own,visible,from,tail));}
    // Called by ListingPageDone with the listing page returned to listing().
    void drawListingPage(LinearLayout items,boolean own,List<Runnable>visible,int from,LinearLayout tail,JSONObject d)throws Exception{JSONArray a=d.getJSONArray("items");body=items;try{JSONObject quota=d.optJSONObject("offerQuota");if(own&&quota!=null)label(t("\u6709\u6548\u670d\u52a1\u4fe1\u606f")+" "+quota.optInt("activeCount")+" / 2",15);if(a.length()==0)label("\u6682\u65e0\u7b26\u5408\u6761\u4ef6\u7684\u4fe1\u606f",16);boolean compact="compact".equals(d.optString("density"));for(int i=0;i<a.length();i++){JSONObject item=a.getJSONObject(i);if(!own&&item.optBoolean("expired"))continue;Button b=button("",()->detail(item,own));b.setTag("listing-card");theme.style(b);Runnable draw=()->{String row=TravelListingText.summary(item.optString("title"),item.optString("description"),compact);String saved=savedTranslation(item,compact,false);if(!saved.isEmpty())row+="\n\n"+saved;if(own)row+=" \u00b7 "+t(item.optBoolean("expired")?"\u5df2\u5230\u671f":"hidden".equals(item.optString("status"))?"\u5df2\u4e0b\u67b6":"closed".equals(item.optString("status"))?"\u5ba1\u6838\u5173\u95ed":"\u5df2\u4e0a\u67b6");if(!compact)row+="\n"+item.optString("travelRoute")+" \u00b7 "+(item.isNull("priceAmount")?t("\u8d39\u7528\u534f\u5546"):item.optString("priceAmount")+" "+item.optString("currency"));JSONObject availability=item.optJSONObject("availability");if(!compact&&availability!=null)row+="\n"+availability.optString("startDate")+" \u2014 "+(availability.optBoolean("longTerm")?t("\u957f\u671f"):availability.optString("endDate"));SpannableString emphasis=new SpannableString(row);int firstLineEnd=row.indexOf("\n");if(firstLineEnd<0)firstLineEnd=row.length();emphasis.setSpan(new StyleSpan(Typeface.BOLD),0,firstLineEnd,0);b.setText(emphasis);b.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);};draw.run();visible.add(draw);}if(d.optBoolean("hasMore"))button("\u4e0b\u4e00\u9875",()->{cursor=d.optString("nextCursor",null);listing(own,from+20);});if(from>0)button("\u8fd4\u56de\u5217\u8868",()->listing(own,0));}finally{body=tail;}if(!own)refreshSearch(revision,api.session.token());}

    /**
     * Adds one row with two equal-width choice fields, type then vehicle, translating each shown
     * label, and returns them in that order.
     */
    private TravelChoiceField[] listingSelectors(String[]types,String[]vehicles){
        LinearLayout row=new LinearLayout(this);row.setBaselineAligned(false);LinearLayout.LayoutParams rowLayout=new LinearLayout.LayoutParams(-1,-2);rowLayout.topMargin=dp(12);rowLayout.bottomMargin=dp(6);body.addView(row,rowLayout);TravelChoiceField[]result=new TravelChoiceField[2];String[]labels=new String[]{"\u53d1\u5e03\u7c7b\u578b","\u8f66\u578b"};String[][]values=new String[][]{types,vehicles};
        for(int i=0;i<2;i++){String[]shown=new String[values[i].length];for(int j=0;j<shown.length;j++)shown[j]=t(values[i][j]);TravelChoiceField field=new TravelChoiceField(this,t(labels[i]),shown);LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,-2,1);if(i==1)p.setMarginStart(dp(8));row.addView(field,p);result[i]=field;}
        return result;
    }

    /**
     * Reloads the search page on screen every 30 s, but only while the window has focus. Without
     * focus, or while the search box holds text not yet searched, it waits another 30 s. The chain
     * stops once the page or session changes.
     */
    private void refreshSearch(int current,String token){refreshHandler.postDelayed(()->{if(!valid(current,token))return;if(hasWindowFocus()&&val(searchInput).equals(searchQuery))listing(false,offset);else refreshSearch(current,token);},30000);}
    /**
     * Closes the map and input layout, dismisses the terms dialog and cancels the search refresh
     * chain before the activity goes away.
     */
    @Override protected void onDestroy(){if(inputLayout!=null)inputLayout.close();if(serviceMap!=null){serviceMap.close();serviceMap=null;}if(publicationDialog!=null)publicationDialog.dialog.dismiss();refreshHandler.removeCallbacksAndMessages(null);super.onDestroy();}
    /**
     * Options screen. The sort index maps onto "newest","nearest","soonest","recommended"; an
     * unknown sort selects -1.
     */
    private void searchOptions(){hideKeyboard();page("\u7b5b\u9009");if(searchBar!=null){root.removeView(searchBar);searchBar=null;}Spinner choice=select("\u6392\u5e8f",new String[]{"\u6700\u65b0\u53d1\u5e03","\u8ddd\u79bb\u6700\u8fd1","\u65f6\u95f4\u6700\u8fd1","\u63a8\u8350\u5339\u914d"});choice.setSelection(Arrays.asList("newest","nearest","soonest","recommended").indexOf(sort));EditText zone=input("\u5730\u533a\uff08\u9009\u586b\uff09",searchArea,1);label("\u641c\u7d22\u4ec5\u4f7f\u7528\u7ea65\u516c\u91cc\u7684\u7ea6\u7565\u533a\u57df\uff0c\u4e0d\u4fdd\u5b58\u5230\u4e2a\u4eba\u8d44\u6599\u3002",14);
        // Sort and area are saved before opening the place picker (905), whose result reopens this
        // screen. Clearing the search location only nulls searchNear; the reset button also clears
        // query, translation, area and sort, then reloads.
        button("\u9009\u62e9\u641c\u7d22\u4f4d\u7f6e",()->{sort=new String[]{"newest","nearest","soonest","recommended"}[choice.getSelectedItemPosition()];searchArea=val(zone);startActivityForResult(new Intent(this,TravelPlaceActivity.class),905);});button("\u6e05\u9664\u641c\u7d22\u4f4d\u7f6e",()->searchNear=null);button("AI\u8f85\u52a9\u4e2d\u8d8a\u641c\u7d22",this::searchAI);button("\u6e05\u9664\u641c\u7d22\u6761\u4ef6",()->{searchNear=null;searchArea="";translatedQuery="";searchQuery="";sort="newest";listing(false,0);});button("\u5b8c\u6210",()->{searchArea=val(zone);sort=new String[]{"newest","nearest","soonest","recommended"}[choice.getSelectedItemPosition()];listing(false,0);});}
    /**
     * Any character in U+3400–U+9FFF marks the query as "zh", otherwise "vi"; for example "Ha Noi"
     * is sent as "vi" and translated to "zh".
     */
    private void searchAI(){if(searchQuery.isEmpty()){notice.setText(t("\u8bf7\u5148\u8f93\u5165\u641c\u7d22\u6587\u5b57"));return;}final String source=searchQuery,language=source.matches(".*[\\u3400-\\u9fff].*")?"zh":"vi";
        // The reply must echo the same query, both languages and the consent version, and still
        // match searchQuery, else it throws. Adopting the translation also switches sort to
        // "recommended".
        QmxTheme.dialog(this).setMessage(t("\u4ec5\u7ffb\u8bd1\u672c\u6b21\u641c\u7d22\u6587\u5b57\uff0c\u4e0d\u53d1\u9001\u5b9a\u4f4d\u3001\u8d26\u53f7\u6216\u804a\u5929\u8bb0\u5f55\uff1b\u6838\u5bf9\u540e\u91c7\u7528\u3002")).setNegativeButton(t("\u53d6\u6d88"),null).setPositiveButton(t("\u540c\u610f"),(d,w)->call("/v1/travel/listings/search-translation",data("query",source,"sourceLanguage",language,"consentVersion",PlaceNameQuery.POLICY),o->{if(!source.equals(searchQuery)||!source.equals(o.optString("query"))||o.optString("translatedQuery").isEmpty()||!language.equals(o.optString("sourceLanguage"))||!(language.equals("zh")?"vi":"zh").equals(o.optString("targetLanguage"))||!PlaceNameQuery.POLICY.equals(o.optString("consentVersion")))throw new Exception("Search changed");QmxTheme.dialog(this).setTitle(t("reviewed_terms".equals(o.optString("processing"))?"\u5df2\u6838\u5bf9\u4e13\u540d\u8bd1\u6587":"AI\u8bd1\u6587")).setMessage(source+"\n\n"+o.getString("translatedQuery")).setNegativeButton(t("\u53d6\u6d88"),null).setPositiveButton(t("\u91c7\u7528\u8bd1\u6587\u641c\u7d22"),(x,y)->{if(!isFinishing()&&source.equals(searchQuery)){translatedQuery=o.optString("translatedQuery");sort="recommended";listing(false,0);}}).show();})).show();}
    /**
     * Returns the five translatable text fields; a null item gives an empty map, and missing keys
     * become "".
     */
    private Map<String,String> listingTextFields(JSONObject item){Map<String,String>fields=new LinkedHashMap<>();if(item!=null)for(String key:new String[]{"title","description","area","travelRoute","extraFees"})fields.put(key,item.optString(key,""));return fields;}
    /**
     * Reads the stored translation language, default "auto", through
     * TravelTranslationLanguage.normalize.
     */
    private String translationLanguage(){return TravelTranslationLanguage.normalize(getSharedPreferences("settings",MODE_PRIVATE).getString(TravelTranslationLanguage.KEY,"auto"));}
    /**
     * Entries are matched by position to TravelTranslationLanguage.VALUES in the picker below.
     */
    private String[]translationLanguageNames(){return new String[]{t("\u8ddf\u968f\u754c\u9762\u8bed\u8a00"),t("\u4ec5\u663e\u793a\u539f\u6587"),"\u4e2d\u6587","Ti\u1ebfng Vi\u1ec7t","English"};}
    /**
     * The label runnable is rerun after each choice so the button shows the new language.
     */
    private void translationLanguagePicker(Runnable refresh){Button button=button("",()->{});button.setTextSize(14);button.setPadding(dp(12),dp(6),dp(12),dp(6));Runnable label=()->button.setText(t("\u663e\u793a\u8bd1\u6587\u8bed\u8a00")+" \u00b7 "+translationLanguageNames()[Arrays.asList(TravelTranslationLanguage.VALUES).indexOf(translationLanguage())]);label.run();
        // A choice is stored and refresh runs only if valid() still accepts the captured revision
        // and token; otherwise the dialog just closes.
        button.setOnClickListener(v->{hideKeyboard();int current=revision;String token=api.session.token();AlertDialog dialog=QmxTheme.dialog(this).setTitle(t("\u663e\u793a\u8bd1\u6587\u8bed\u8a00")).setSingleChoiceItems(new ArrayAdapter<String>(QmxTheme.dialogContext(this),android.R.layout.simple_list_item_single_choice,translationLanguageNames()){@Override public View getView(int position,View reuse,ViewGroup parent){TextView row=(TextView)super.getView(position,reuse,parent);row.setSingleLine(false);row.setEllipsize(null);row.setMinHeight(dp(56));row.setPadding(dp(16),dp(12),dp(16),dp(12));row.setTextColor(theme.text);row.setLayoutParams(new AbsListView.LayoutParams(-1,-2));return row;}},Arrays.asList(TravelTranslationLanguage.VALUES).indexOf(translationLanguage()),(d,position)->{if(!valid(current,token)){d.dismiss();return;}getSharedPreferences("settings",MODE_PRIVATE).edit().putString(TravelTranslationLanguage.KEY,TravelTranslationLanguage.VALUES[position]).apply();label.run();refresh.run();d.dismiss();}).setNegativeButton(t("\u53d6\u6d88"),null).create();dialog.show();QmxTheme.decorate(dialog);});}
    /**
     * Only a confirmed translation counts; a translation without "variants" is treated as one
     * variant. Variants whose rendering against the source text is empty are dropped before
     * choosing. Place fields are appended only when they differ from the source after cleaning.
     */
    private String savedTranslation(JSONObject item,boolean summary,boolean withPlaceFields){JSONObject translation=item.optJSONObject("translation");if(translation==null||!translation.optBoolean("confirmed"))return"";JSONArray variants=translation.optJSONArray("variants");if(variants==null)variants=new JSONArray().put(translation);Map<String,String>source=listingTextFields(item);List<TravelSavedTranslation.Variant>saved=new ArrayList<>();for(int i=0;i<variants.length();i++){JSONObject object=variants.optJSONObject(i);if(object!=null){TravelSavedTranslation.Variant variant=new TravelSavedTranslation.Variant(object.optString("sourceLanguage"),object.optString("targetLanguage"),listingTextFields(object.optJSONObject("fields")));if(!TravelSavedTranslation.render(variant.fields,source,summary).isEmpty())saved.add(variant);}}TravelSavedTranslation.Variant selected=TravelTranslationLanguage.choose(saved,translationLanguage(),AppLanguage.current(this));if(selected==null)return"";String rowTranslation=TravelSavedTranslation.render(selected.fields,source,summary);if(withPlaceFields)for(String key:new String[]{"area","travelRoute","extraFees"}){String translated=TravelSavedTranslation.clean(selected.fields.get(key));if(!translated.isEmpty()&&!translated.equals(TravelSavedTranslation.clean(source.get(key))))rowTranslation+="\n"+translated;}return t("\u5df2\u786e\u8ba4\u8bd1\u6587")+" \u00b7 "+("vi".equals(selected.target)?"Ti\u1ebfng Vi\u1ec7t":"zh".equals(selected.target)?"\u4e2d\u6587":"English")+"\n"+rowTranslation;}

    /**
     * Owner actions appear when ownerView is set or the server marks the item isMine.
     */
    private void detail(JSONObject item,boolean ownerView){boolean own=ownerView||item.optBoolean("isMine");if(searchBar!=null){root.removeView(searchBar);searchBar=null;}page("\u51fa\u884c\u670d\u52a1");
        // A route plan is shown when present, otherwise the service map. The translation label
        // hides when the "original" language is chosen and is recomputed by the picker's refresh.
        call("/v1/travel/listings/"+item.optString("id")+(own?"?mine=1":""),null,d->{JSONObject v=d.getJSONObject("listing");detailPhotos(v.optJSONArray("images"));if(!showPlanDetails(v))showServiceMap(v);TextView sourceText=label("",17);sourceText.setText(TravelListingText.summary(v.optString("title"),v.optString("description"),false));TextView translated=label("",16);Runnable refresh=()->{String saved=savedTranslation(v,false,true);boolean original="original".equals(translationLanguage());translated.setText(saved.isEmpty()?t("\u6682\u65e0\u6240\u9009\u8bed\u8a00\u8bd1\u6587\uff0c\u5df2\u4fdd\u7559\u539f\u6587"):saved);translated.setVisibility(original?View.GONE:View.VISIBLE);};translationLanguagePicker(refresh);refresh.run();label(v.optString("area")+"\n"+v.optString("travelRoute"),16);
 // A null priceAmount means the fee is open; otherwise amount, currency and unit are shown.
 label(v.isNull("priceAmount")?t("\u8d39\u7528\u5f85\u53cc\u65b9\u786e\u8ba4"):v.optString("priceAmount")+" "+v.optString("currency")+" / "+t(v.optString("priceUnit")),18);
 JSONObject a=v.getJSONObject("availability");label(a.optString("startDate")+" \u2014 "+(a.optBoolean("longTerm")?t("\u957f\u671f"):a.optString("endDate"))+"\n"+t("\u8d8a\u5357\u65f6\u95f4 UTC+7"),15);
 label(t("\u4fe1\u606f\u5c55\u793a\u671f\u9650")+" \u00b7 "+(v.optBoolean("neverExpires")?t("\u957f\u671f"):NativeDates.show(this,v.optString("expiresAt"))),14);
 // Sharing is offered only for published, unexpired listings with a share link from
 // TravelShareLink.
 if("published".equals(v.optString("status"))&&!v.optBoolean("expired")){String share=TravelShareLink.listing(v.optString("id"));if(share!=null){button("\u5206\u4eab",()->NativeTravelShare.open(this,share));label("\u63a5\u6536\u8005\u53ef\u5148\u67e5\u770b\u516c\u5f00\u9884\u89c8\uff0c\u767b\u5f55\u6216\u6ce8\u518c\u540e\u67e5\u770b\u66f4\u591a\u3002",13);}}
 button("\u67e5\u770b\u539f\u6587\u4e0eAI\u8bd1\u6587",()->TranslationPreview.read(this,api,"listing",data("title",v.optString("title"),"description",v.optString("description"),"area",v.optString("area"),"extraFees",v.optString("extraFees"),"travelRoute",v.optString("travelRoute"))));
 // Closed listings can only be deleted. Hidden or expired ones get a republish editor; others get
 // a hide action. Each mutation sends the listing version and a fresh requestId.
 if(own){String status=v.optString("status");label(v.optBoolean("expired")?"\u5df2\u5230\u671f":"hidden".equals(status)?"\u5df2\u4e0b\u67b6":"closed".equals(status)?"\u5ba1\u6838\u5173\u95ed":"\u5df2\u4e0a\u67b6",16);if(!"closed".equals(status)){button("\u7f16\u8f91",()->editor(v));if("hidden".equals(status)||v.optBoolean("expired"))button("\u8bbe\u7f6e\u65f6\u95f4\u5e76\u91cd\u65b0\u4e0a\u67b6",()->editor(v,true));else mutationButton("\u4e0b\u67b6","/v1/travel/listings/"+v.getString("id")+"/visibility",data("requestId",UUID.randomUUID().toString(),"version",v.getInt("version"),"visible",false));}mutationButton("\u5220\u9664\u672c\u6761\u4fe1\u606f","/v1/travel/listings/"+v.getString("id")+"/delete",data("requestId",UUID.randomUUID().toString(),"version",v.getInt("version")));}
 else {
                        externalContactButtons(v);
                        // The contact scope includes id and version, so a terms reading from an
                        // older version does not carry over.
                        if(v.optBoolean("canContact"))button("\u6709\u610f\u5411\uff0c\u8054\u7cfb\u53d1\u5e03\u8005",()->reviewLegal("contact:"+v.optString("id")+":"+v.optInt("version"),null,"\u6709\u610f\u5411\uff0c\u8054\u7cfb\u53d1\u5e03\u8005",t->call("/v1/travel/listings/"+v.optString("id")+"/contact",data("requestId",UUID.randomUUID().toString()),c->{JSONObject contact=c.getJSONObject("contact");startActivity(new Intent(this,ChatActivity.class).putExtra("companyId",contact.getString("companyId")).putExtra("contactName",contact.optString("displayName")).putExtra("travelSource",contact.optJSONObject("source")==null?"":contact.getJSONObject("source").toString()));})));
                        else label("\u8054\u7cfb\u529f\u80fd\u6682\u672a\u5f00\u653e",14);
                        // Non-owners can always open the report form from here.
                        button("\u4e3e\u62a5\u8fd9\u6761\u4fe1\u606f",()->report(v));}
        });button("\u8fd4\u56de\u5217\u8868",()->listing(mine,offset));}


    private boolean validExternalFields(){if(!externalEnabled)return true;String invalid=null,wechatId=value("wechatId"),wechatLink=value("wechatLink").replaceFirst("(?i)^http://","https://"),zalo=value("zaloPhone");if(!wechatId.isEmpty()&&!TravelContactLinks.wechatId(wechatId))invalid="wechatId";else if(!wechatLink.isEmpty()&&TravelContactLinks.wechat(wechatLink)==null)invalid="wechatLink";else if(!zalo.isEmpty()&&TravelContactLinks.zalo(zalo)==null)invalid="zaloPhone";if(invalid==null)return true;fields.get(invalid).setError(t("\u8bf7\u6838\u5bf9\u5fae\u4fe1\u53f7\u3001\u5fae\u4fe1\u4e8c\u7ef4\u7801\u94fe\u63a5\u6216Zalo\u624b\u673a\u53f7\u3002"));fields.get(invalid).requestFocus();return false;}
    /**
     * Loops false then true, so the wechat button comes before zalo. After terms and the contact
     * request, a listingVersion different from the shown version stops with a notice instead of
     * opening the contact.
     */
    private void externalContactButtons(JSONObject listing){JSONObject contact=listing.optJSONObject("externalContact");if(!listing.optBoolean("canContact")||contact==null)return;for(boolean zalo:new boolean[]{false,true}){if((zalo?TravelContactLinks.zalo(contact.optString("zaloPhone"))==null:!(TravelContactLinks.wechatId(contact.optString("wechatId"))||TravelContactLinks.wechat(contact.optString("wechatLink"))!=null)))continue;String action=zalo?"Zalo \u8054\u7cfb":TravelContactLinks.wechat(contact.optString("wechatLink"))!=null?"\u5fae\u4fe1\u8054\u7cfb":"\u590d\u5236\u5fae\u4fe1\u53f7\u5e76\u6253\u5f00\u5fae\u4fe1";button(action,()->reviewLegal("contact:"+listing.optString("id")+":"+listing.optInt("version"),null,action,t->call("/v1/travel/listings/"+listing.optString("id")+"/contact",data("requestId",UUID.randomUUID().toString()),result->{JSONObject fresh=result.getJSONObject("contact");if(fresh.getJSONObject("source").optInt("listingVersion")!=listing.optInt("version")){notice.setText(t("\u4fe1\u606f\u5df2\u66f4\u65b0\uff0c\u8bf7\u5237\u65b0\u540e\u518d\u8054\u7cfb\u3002"));return;}ExternalTravelContact.open(this,fresh.optJSONObject("externalContact"),zalo);})));}}
    /**
     * Asks for confirmation, then posts. A delete receipt must say deleted and carry the id from
     * the path; success returns to the user's own list.
     */
    private void mutationButton(String title,String path,JSONObject body){button(title,()->QmxTheme.dialog(this).setMessage(t(title)+"\uff1f").setNegativeButton(t("\u53d6\u6d88"),null).setPositiveButton(t("\u786e\u8ba4"),(d,w)->call(path,body,r->{if(path.endsWith("/delete")&&(!r.optBoolean("deleted")||!path.contains("/"+r.optString("id")+"/")))throw new Exception("Invalid deletion receipt");listing(true,0);})).show());}

    /**
     * Length caps are 2000 for description, 100 for title and area, 600 for travelRoute and
     * extraFees; other keys are uncapped. Description, area and travelRoute get an AI preview
     * button sending only that field.
     */
    private EditText field(String key,String title,String value,int type){EditText f=input(title,value,type);fields.put(key,f);int max="description".equals(key)?2000:Arrays.asList("title","area").contains(key)?100:Arrays.asList("travelRoute","extraFees").contains(key)?600:0;if(max>0)f.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});if(Arrays.asList("description","area","travelRoute").contains(key))button("\u9884\u89c8AI\u7ffb\u8bd1",()->{JSONObject e=data("title","","description","","area","","extraFees","");try{e.put(key,val(f));TranslationPreview.read(this,api,"listing",e);}catch(Exception ex){error(ex);}});return f;}
    /**
     * An expired listing opens in republish mode.
     */
    private void editor(JSONObject existing){editor(existing,existing!=null&&existing.optBoolean("expired"));}

    /**
     * A null existing means creating a new listing.
     */
    private void editor(JSONObject existing,boolean republish){editor(existing,republish,existing==null);}

    private void editor(JSONObject existing,boolean republish,boolean create){
        // Photos, external contacts and plan stay disabled until the capabilities reply; photos
        // need a listingImages maxCount of at least 9, and the plan needs listingTravelPlan
        // version 1.
        preparingPublish=false;if(searchBar!=null){root.removeView(searchBar);searchBar=null;}page(create?"\u53d1\u5e03\u51fa\u884c\u4fe1\u606f":"\u7f16\u8f91");publishScope="publish:"+UUID.randomUUID();fields.clear();pending=null;photos=existing==null||existing.optJSONArray("images")==null?new JSONArray():TravelPhotos.payload(existing.optJSONArray("images"));photoEnabled=false;externalEnabled=false;photoPanel=new LinearLayout(this);photoPanel.setOrientation(LinearLayout.VERTICAL);body.addView(photoPanel);drawPhotos();call("/v1/travel/listings?limit=1",null,d->{photoEnabled=d.optJSONObject("capabilities")!=null&&d.getJSONObject("capabilities").optJSONObject("listingImages")!=null&&d.getJSONObject("capabilities").getJSONObject("listingImages").optInt("maxCount")>=9;externalEnabled=d.getJSONObject("capabilities").optBoolean("externalContacts");planEnabled=d.getJSONObject("capabilities").optJSONObject("listingTravelPlan")!=null&&d.getJSONObject("capabilities").getJSONObject("listingTravelPlan").optInt("version")==1;drawPlan();for(String key:new String[]{"wechatId","wechatLink","zaloPhone"})if(fields.containsKey(key))fields.get(key).setEnabled(externalEnabled);if(externalStatus!=null)externalStatus.setVisibility(externalEnabled?View.GONE:View.VISIBLE);drawPhotos();});
            // hidden collects optional views toggled together by the extra-settings button.
            final List<View> hidden=new ArrayList<>();location=existing==null?null:existing.optJSONObject("location");serviceArea=existing==null?null:existing.optJSONObject("serviceArea");
            String[]kinds=new String[]{"offer","request"},categories=new String[]{"motorcycle","taxi","private_car"},modes=new String[]{"\u6307\u5b9a\u4e00\u5929","\u65e5\u671f\u8303\u56f4","\u957f\u671f","\u8bf7\u9009\u62e9\u65b0\u7684\u65f6\u95f4"};
            // A new listing takes the defaults chosen on the list screen ("offer" or otherwise
            // "request"); an existing one shows its own kind and category.
            TravelChoiceField kind,category;{TravelChoiceField[]choices=listingSelectors(new String[]{"\u63d0\u4f9b\u670d\u52a1","\u5bfb\u627e\u670d\u52a1"},new String[]{"\u6469\u6258\u8f66","\u51fa\u79df\u8f66","\u79c1\u4eba\u6c7d\u8f66"});kind=choices[0];category=choices[1];}if(existing==null){kind.setSelection("offer".equals(listingKind)?0:1);int categoryIndex=Arrays.asList(categories).indexOf(listingCategory);if(categoryIndex>=0)category.setSelection(categoryIndex);}if(existing!=null){kind.setSelection(Arrays.asList(kinds).indexOf(existing.optString("kind")));category.setSelection(Arrays.asList(categories).indexOf(existing.optString("category")));}
            // The two views just added for the title go into the hidden group.
            field("title","\u6807\u9898\uff08\u9009\u586b\uff09",existing==null?"":existing.optString("title"),TYPE_CLASS_TEXT);hidden.add(body.getChildAt(body.getChildCount()-2));hidden.add(body.getChildAt(body.getChildCount()-1));
            EditText description=field("description","\u8bf4\u660e",existing==null?"":existing.optString("description"),TYPE_CLASS_TEXT|TYPE_TEXT_FLAG_MULTI_LINE);description.setMinLines(3);
 // Contact inputs start disabled and the status label visible until capabilities arrive; the panel
 // opens when the listing already has a contact.
 JSONObject contact=existing==null?null:existing.optJSONObject("externalContact");LinearLayout externalPanel=new LinearLayout(this);externalPanel.setOrientation(LinearLayout.VERTICAL);button("\u5fae\u4fe1 / Zalo\uff08\u9009\u586b\uff09",()->externalPanel.setVisibility(externalPanel.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE));body.addView(externalPanel);LinearLayout outer=body;body=externalPanel;label("\u786e\u8ba4\u53d1\u5e03\u540e\uff0c\u8054\u7cfb\u65b9\u5f0f\u4f9b\u6709\u6743\u67e5\u770b\u8be5\u4fe1\u606f\u7684\u4f1a\u5458\u4f7f\u7528\u3002",14);for(String key:new String[]{"wechatId","wechatLink","zaloPhone"}){EditText f=field(key,"wechatId".equals(key)?"\u5fae\u4fe1\u53f7":"wechatLink".equals(key)?"\u5fae\u4fe1\u4e8c\u7ef4\u7801\u94fe\u63a5\uff08\u9009\u586b\uff09":"Zalo \u624b\u673a\u53f7",contact==null?"":contact.optString(key),"zaloPhone".equals(key)?TYPE_CLASS_PHONE:TYPE_CLASS_TEXT);f.setFilters(new InputFilter[]{new InputFilter.LengthFilter("wechatId".equals(key)?80:350)});f.setEnabled(false);}externalStatus=label("\u5916\u90e8\u8054\u7cfb\u5165\u53e3\u6b63\u5728\u66f4\u65b0\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002",14);body=outer;externalPanel.setVisibility(contact==null?View.GONE:View.VISIBLE);
            // These three inputs are not attached to the layout; they hold values that drawPlan
            // writes and publishListing reads through value().
            for(String key:new String[]{"area","destinationCities","travelRoute"}){EditText f=new EditText(this);f.setText(existing==null?"":key.equals("destinationCities")?join(existing.optJSONArray(key)):existing.optString(key));fields.put(key,f);}
            // Mode: republish selects index 3, which publishing rejects until a new time is
            // chosen; new or long-term selects 2; equal start and end selects 0; else 1. Checkbox
            // i stands for weekday i+1, all checked when no weekdays exist. Expiry keeps the first
            // 10 characters, the date part.
            JSONObject existingPlan=existing==null?null:TravelPlan.read(existing.optJSONObject("travelPlan"));planDraft=existingPlan==null?TravelPlan.empty():existingPlan;planChanged=existingPlan!=null;planEnabled=false;planPanel=new LinearLayout(this);planPanel.setOrientation(LinearLayout.VERTICAL);body.addView(planPanel);drawPlan();JSONObject old=existing==null||republish?new JSONObject():existing.optJSONObject("availability");Spinner mode=select("\u670d\u52a1\u65f6\u95f4",modes);mode.setSelection(republish?3:existing==null||old.optBoolean("longTerm")?2:old.optString("startDate").equals(old.optString("endDate"))?0:1);field("startDate","\u5f00\u59cb\u65e5\u671f YYYY-MM-DD",old.optString("startDate",today()),TYPE_CLASS_DATETIME|TYPE_DATETIME_VARIATION_DATE);field("endDate","\u7ed3\u675f\u65e5\u671f YYYY-MM-DD",old.optString("endDate",today()),TYPE_CLASS_DATETIME|TYPE_DATETIME_VARIATION_DATE);int start=body.getChildCount();CheckBox[]days=new CheckBox[7];JSONArray oldDays=old.optJSONArray("weekdays");for(int i=0;i<7;i++){days[i]=check(new String[]{"\u661f\u671f\u4e00","\u661f\u671f\u4e8c","\u661f\u671f\u4e09","\u661f\u671f\u56db","\u661f\u671f\u4e94","\u661f\u671f\u516d","\u661f\u671f\u65e5"}[i]);boolean checked=oldDays==null;if(oldDays!=null)for(int j=0;j<oldDays.length();j++)if(oldDays.optInt(j)==i+1)checked=true;days[i].setChecked(checked);}CheckBox allDay=check("\u5168\u5929\u670d\u52a1");allDay.setChecked(old.optBoolean("allDay",true));JSONObject window=old.optJSONArray("windows")!=null&&old.optJSONArray("windows").length()>0?old.optJSONArray("windows").optJSONObject(0):new JSONObject();field("startTime","\u6bcf\u65e5\u5f00\u59cb HH:mm",window.optString("start","08:00"),TYPE_CLASS_TEXT);field("endTime","\u6bcf\u65e5\u7ed3\u675f HH:mm",window.optString("end","18:00"),TYPE_CLASS_TEXT);CheckBox overnight=check("\u8de8\u5929\u65f6\u6bb5");overnight.setChecked(window.optBoolean("overnight"));for(int i=start;i<body.getChildCount();i++)hidden.add(body.getChildAt(i));field("priceAmount","\u8d39\u7528\uff08\u7559\u7a7a\u8868\u793a\u534f\u5546\uff09",existing==null||existing.isNull("priceAmount")?"":existing.optString("priceAmount"),TYPE_CLASS_NUMBER|TYPE_NUMBER_FLAG_DECIMAL);Spinner currency=select("\u5e01\u79cd",new String[]{"VND","CNY","USD"});Spinner unit=select("\u8ba1\u4ef7\u5355\u4f4d",new String[]{"\u6bcf\u6b21","\u6bcf\u5929","\u6bcf\u5c0f\u65f6"});if(existing!=null){currency.setSelection(Arrays.asList("VND","CNY","USD").indexOf(existing.optString("currency")));unit.setSelection(Arrays.asList("trip","day","hour").indexOf(existing.optString("priceUnit")));}int extraStart=body.getChildCount();field("extraFees","\u8865\u5145\u8d39\u7528\uff08\u9009\u586b\uff09",existing==null?"":existing.optString("extraFees"),TYPE_CLASS_TEXT);CheckBox forever=check("\u4fe1\u606f\u957f\u671f\u5c55\u793a");forever.setChecked(existing==null||existing.optBoolean("neverExpires"));field("expiresDate","\u4fe1\u606f\u5c55\u793a\u622a\u6b62\u65e5\u671f YYYY-MM-DD",existing==null||existing.isNull("expiresAt")?today():existing.optString("expiresAt",today()).substring(0,10),TYPE_CLASS_TEXT);for(int i=extraStart;i<body.getChildCount();i++)hidden.add(body.getChildAt(i));
            // Long-term hides both dates and single-day hides the end date. The first selection
            // call only sets visibility; later ones and date edits copy the start or end date into
            // the expiry date.
            mode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){boolean first=true;public void onItemSelected(AdapterView<?>p,View v,int position,long id){for(String key:new String[]{"startDate","endDate"}){EditText e=fields.get(key);int index=body.indexOfChild(e);int visible=position==2||key.equals("endDate")&&position==0?View.GONE:View.VISIBLE;e.setVisibility(visible);body.getChildAt(index-1).setVisibility(visible);}if(!first){forever.setChecked(position==2);fields.get("expiresDate").setText(position==0?value("startDate"):value("endDate"));}first=false;}public void onNothingSelected(AdapterView<?>p){}});for(String key:new String[]{"startDate","endDate"})fields.get(key).addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int c,int f){}public void onTextChanged(CharSequence s,int a,int b,int c){if(mode.getSelectedItemPosition()!=2)fields.get("expiresDate").setText(mode.getSelectedItemPosition()==0?value("startDate"):value("endDate"));}public void afterTextChanged(Editable e){}});for(View v:hidden)v.setVisibility(View.GONE);button("\u8865\u5145\u8bbe\u7f6e",()->{boolean show=hidden.get(0).getVisibility()!=View.VISIBLE;for(View v:hidden)v.setVisibility(show?View.VISIBLE:View.GONE);});
            // The publish button is moved out of body into a footer on root so it stays outside
            // the scrolling content.
            label("\u53ea\u5c55\u793a\u8d39\u7528\uff0c\u4e0d\u63d0\u4f9b\u5728\u7ebf\u4ed8\u6b3e\u3002\u6700\u7ec8\u8d39\u7528\u8bf7\u53cc\u65b9\u786e\u8ba4\u3002",14);inputLayout=new InputMapLayout(this,body,body.indexOfChild(planPanel));Button primary=button("\u9605\u8bfb\u6761\u6b3e\u5e76\u53d1\u5e03",()->{});primary.setTag("primary");theme.style(primary);body.removeView(primary);publishFooter=new LinearLayout(this);publishFooter.setTag("surface");publishFooter.setPadding(dp(16),dp(8),dp(16),dp(8));publishFooter.addView(primary,new LinearLayout.LayoutParams(-1,-2));root.addView(publishFooter,new LinearLayout.LayoutParams(-1,-2));theme.style(publishFooter);primary.setOnClickListener(new PublishListingClickListener(this,primary,mode,days,allDay,overnight,old.optJSONArray("windows"),kinds,kind,categories,category,currency,unit,forever,existing,republish,create));}
    // Called by PublishListingClickListener when the publish button built in editor() is clicked.
    void publishListing(Button primary,Spinner mode,CheckBox[]days,CheckBox allDay,CheckBox overnight,JSONArray windows,String[]kinds,TravelChoiceField kind,String[]categories,TravelChoiceField category,Spinner currency,Spinner unit,CheckBox forever,JSONObject existing,boolean republish,boolean create,View v){
            // Validation failures throw and show one generic notice; position 3 and no weekdays
            // also throw. Extra old time windows are kept behind the edited first one. Cities
            // split on ASCII or full-width commas. Non-permanent listings expire at 23:59:59+07:00
            // on the chosen date. After terms, pending is stored in the vault before submit.
            hideKeyboard();if(photoBusy||!validExternalFields())return;try{if(pending!=null){retryPending(primary);return;}String desc=value("description"),title=value("title");if(title.isEmpty())title=TravelListingText.automaticTitle(desc);if(desc.isEmpty()){fields.get("description").setError(t("\u8bf7\u586b\u5199\u51fa\u884c\u8bf4\u660e"));fields.get("description").requestFocus();return;}if(mode.getSelectedItemPosition()==3)throw new Exception();boolean longTerm=mode.getSelectedItemPosition()==2;String end=mode.getSelectedItemPosition()==0?value("startDate"):value("endDate");JSONArray work=new JSONArray();for(int i=0;i<7;i++)if(days[i].isChecked())work.put(i+1);if(work.length()==0)throw new Exception();JSONArray times=new JSONArray();if(!allDay.isChecked())times.put(data("start",value("startTime"),"end",value("endTime"),"overnight",overnight.isChecked()));if(!allDay.isChecked()&&windows!=null)for(int i=1;i<windows.length();i++)times.put(windows.getJSONObject(i));JSONObject availability=data("timeZone","Asia/Ho_Chi_Minh","startDate",value("startDate"),"endDate",longTerm?null:end,"longTerm",longTerm,"weekdays",work,"allDay",allDay.isChecked(),"windows",times);String priceText=value("priceAmount"),areaText=value("area"),selectedKind=kinds[kind.getSelectedItemPosition()],selectedCategory=categories[category.getSelectedItemPosition()],extraFees=value("extraFees"),route=value("travelRoute");Double amount=priceText.isEmpty()?null:Double.valueOf(priceText);String selectedCurrency=currency.getSelectedItem().toString(),selectedUnit=new String[]{"trip","day","hour"}[unit.getSelectedItemPosition()];JSONArray destinationCities=new JSONArray(Arrays.asList(value("destinationCities").split("[,\uff0c]")));boolean neverExpires=forever.isChecked();String listingExpiresAt=forever.isChecked()?null:value("expiresDate")+"T23:59:59+07:00";JSONObject listing=data("title",title,"description",desc,"area",areaText,"kind",selectedKind,"category",selectedCategory,"availability",availability,"priceAmount",amount,"currency",selectedCurrency,"priceUnit",selectedUnit,"extraFees",extraFees,"travelRoute",route,"destinationCities",destinationCities,"neverExpires",neverExpires,"expiresAt",listingExpiresAt);if(photoEnabled)listing.put("images",TravelPhotos.payload(photos));if(externalEnabled)listing.put("externalContact",data("wechatId",value("wechatId"),"wechatLink",value("wechatLink").replaceFirst("(?i)^http://","https://"),"zaloPhone",value("zaloPhone")));if(value("destinationCities").isEmpty())listing.put("destinationCities",new JSONArray());if(location!=null)listing.put("location",location);listing.put("serviceArea",serviceArea==null?JSONObject.NULL:serviceArea);if(existing!=null)for(String key:new String[]{"origin","destination"})if(!existing.isNull(key))listing.put(key,existing.get(key));if(planEnabled&&planChanged)listing.put("travelPlan",planDraft);JSONObject request=data("title",title,"description",desc,"area",value("area"),"extraFees",value("extraFees"));if(!value("travelRoute").isEmpty())request.put("travelRoute",value("travelRoute"));preparingPublish=true;publishReview(request,republish?"\u91cd\u65b0\u4e0a\u67b6":create?"\u53d1\u5e03":"\u4fdd\u5b58\u4fee\u6539",accepted->{try{if(accepted!=null)listing.put("translation",accepted);pending=data("requestId",UUID.randomUUID().toString(),"listing",listing);pendingPath="/v1/travel/listings";if(!create){pending.put("version",existing.getInt("version"));pendingPath+="/"+existing.getString("id")+(republish?"/republish":"/update");if(republish)pending.put("scheduleConfirmed",true);}draftVault.put(draftKey,data("path",pendingPath,"payload",pending).toString());for(EditText field:fields.values())field.setEnabled(false);primary.setText(t("\u91cd\u8bd5\u539f\u53d1\u5e03\u8bf7\u6c42"));submit(primary);}catch(Exception error){error(error);}});
            }catch(Exception e){notice.setText(t("\u8bf7\u68c0\u67e5\u5fc5\u586b\u8d44\u6599\u3001\u65e5\u671f\u4e0e\u8d39\u7528\u3002"));}}
    /**
     * The retry scope is tied to the requestId, and submit runs only if pending is still the same
     * object when terms finish.
     */
    private void retryPending(Button primary){JSONObject listing=pending;if(listing==null)return;reviewLegal("retry:"+listing.optString("requestId"),null,"\u91cd\u8bd5\u539f\u53d1\u5e03\u8bf7\u6c42",t->{if(pending==listing)submit(primary);});}
    /**
     * The draft is written again right before sending. The receipt must match plan, photo count
     * and key fields, and version must be at least one more than sent: version 4 needs 5 or more,
     * and a create counts from 0.
     */
    private void submit(Button primary){JSONObject current=pending;String path=pendingPath;task(primary,()->{draftVault.put(draftKey,data("path",path,"payload",current).toString());return api.request(path,current);},o->{JSONObject listing=o.getJSONObject("listing");if(!listing.optBoolean("isMine")||listing.optString("id").isEmpty()||listing.optString("createdAt").isEmpty())throw new Exception("Invalid receipt");JSONObject submitted=current.getJSONObject("listing");if(submitted.has("travelPlan")){JSONObject plan=TravelPlan.read(submitted.optJSONObject("travelPlan")),confirmed=TravelPlan.read(listing.optJSONObject("travelPlan"));if(plan==null||confirmed==null||!plan.toString().equals(confirmed.toString()))throw new Exception("Place receipt mismatch");}if(submitted.has("images")&&(listing.optJSONArray("images")==null||listing.getJSONArray("images").length()!=submitted.getJSONArray("images").length()))throw new Exception("Photo receipt mismatch");for(String key:new String[]{"title","description","area","kind","category","currency","priceUnit"})if(!submitted.optString(key).equals(listing.optString(key)))throw new Exception("Save receipt mismatch");if(listing.optInt("version")<current.optInt("version",0)+1)throw new Exception("Save version mismatch");draftVault.remove(draftKey);pending=null;page("\u4fdd\u5b58\u6210\u529f");label(listing.getString("title"),18);button("\u67e5\u770b\u6211\u7684\u53d1\u5e03",()->listing(true,0));});}
    /**
     * Photo failures only reset the photo state. Because loadingTerms was cleared above, only a
     * pending publish reaches the failure dialog. Editing back takes the id from the path
     * ("/v1/travel/listings/abc/update" gives "abc") and keeps pending if the draft cannot be
     * removed.
     */
    @Override protected void error(Exception e){loadingTerms=false;if(photoBusy){photoBusy=false;drawPhotos();notice.setText(t("\u56fe\u7247\u65e0\u6cd5\u5904\u7406\uff0c\u8bf7\u9009\u62e920MB\u4ee5\u5185\u7684\u5176\u4ed6\u56fe\u7247\u3002"));return;}super.error(e);if(pending==null&&!loadingTerms)return;String code=e instanceof BusApi.ApiException?((BusApi.ApiException)e).code:"";int status=e instanceof BusApi.ApiException?((BusApi.ApiException)e).status:0;String message=t(TravelPublishFailure.message(code))+(code.isEmpty()?"":"\n"+code);notice.setText(message);AlertDialog.Builder dialog=QmxTheme.dialog(this).setTitle(t("\u53d1\u5e03\u672a\u5b8c\u6210")).setMessage(message).setNegativeButton(t("\u5173\u95ed"),null);if(pending!=null&&TravelPublishFailure.canEdit(status,code)){JSONObject rejected=pending;dialog.setPositiveButton(t("\u8fd4\u56de\u4fee\u6539"),(d,w)->{if(pending!=rejected)return;try{JSONObject listing=new JSONObject(rejected.getJSONObject("listing").toString());boolean create="/v1/travel/listings".equals(pendingPath),republish=pendingPath.endsWith("/republish");if(!create){String[]parts=pendingPath.split("/");listing.put("id",parts[parts.length-2]);listing.put("version",rejected.getInt("version"));}draftVault.remove(draftKey);if(draftVault.get(draftKey)!=null)throw new IOException("Storage unavailable");pending=null;editor(listing,republish,create);}catch(Exception cause){notice.setText(t("\u64cd\u4f5c\u672a\u5b8c\u6210\uff0c\u8f93\u5165\u5df2\u4fdd\u7559\uff0c\u8bf7\u91cd\u8bd5\u3002"));}});}dialog.show();}
    /**
     * Shows the published terms on their own and records acceptance with the same receipt checks
     * as the publish flow, then runs next.
     */
    private void legal(Runnable next){call("/v1/travel/legal",null,r->{
        if(!"published".equals(r.optString("status"))||!r.optBoolean("termsReconciled")||!r.optBoolean("translationsVerified"))throw new Exception("Terms not published");
        String language=AppLanguage.current(this),content=legalText(r,language);
        ScrollView scroll=new ScrollView(this);TextView text=new TextView(this);text.setText(content);text.setPadding(24,20,24,30);scroll.addView(text);theme.style(text);
        QmxTheme.dialog(this).setTitle(t("\u51fa\u884c\u4f9b\u9700\u5e73\u53f0\u8bf4\u660e")).setView(scroll).setNegativeButton(t("\u53d6\u6d88"),null).setPositiveButton(t("\u5df2\u9605\u8bfb\u5e76\u540c\u610f"),(d,w)->call("/v1/travel/legal/acceptance",data("documentId",r.optString("id"),"version",r.optString("version"),"contentHash",r.optString("contentHash"),"business","bus","generation",account.optJSONObject("membership").optInt("generation"),"language",language,"accepted",true),s->{JSONObject receipt=s.getJSONObject("receipt");if(!s.optBoolean("accepted")||!receipt.optString("documentId").equals(r.optString("id"))||!receipt.optString("version").equals(r.optString("version"))||!receipt.optString("contentHash").equals(r.optString("contentHash"))||!receipt.optString("business").equals("bus")||!receipt.optString("accountId").equals(account.getJSONObject("user").getString("id"))||receipt.optInt("generation")!=account.getJSONObject("membership").getInt("generation")||!Arrays.asList("zh","vi","en","zhvi").contains(receipt.optString("language"))||receipt.optString("acceptedAt").isEmpty())throw new Exception("Invalid acceptance receipt");next.run();})).show();});}
    /**
     * Header with version, effective date, operator and contact, then title, headings and
     * paragraphs; "zhvi" prints the zh text followed by the vi text, and a missing language
     * throws.
     */
    private String legalText(JSONObject document,String language)throws Exception{StringBuilder text=new StringBuilder(document.getString("version")).append(" \u00b7 ").append(document.optString("effectiveAt")).append("\n");JSONObject operator=document.optJSONObject("operator"),contact=document.optJSONObject("contact");if(operator!=null)text.append(operator.optString("name")).append("\n").append(operator.optString("address")).append("\n");if(contact!=null)text.append(contact.optString("value")).append("\n");for(String codes:language.equals("zhvi")?new String[]{"zh","vi"}:new String[]{language}){JSONObject source=document.getJSONObject("languages").getJSONObject(codes);text.append("\n").append(source.getString("title")).append("\n\n");JSONArray sections=source.getJSONArray("sections");for(int i=0;i<sections.length();i++){JSONObject section=sections.getJSONObject(i);text.append(section.getString("heading")).append("\n");JSONArray paragraphs=section.getJSONArray("paragraphs");for(int j=0;j<paragraphs.length();j++)text.append(paragraphs.getString(j)).append("\n\n");}}return text.toString();}
    /**
     * One requestId is made per form and the payload is frozen on the first tap, so a retry after
     * a failure resends the same request.
     */
    private void report(JSONObject listing){page("\u4e3e\u62a5\u8fd9\u6761\u4fe1\u606f");label("\u5e73\u53f0\u6838\u5bf9\u4fe1\u606f\u4e0e\u4e3e\u62a5\u8bf4\u660e\uff0c\u8fdd\u53cd\u89c4\u5219\u65f6\u53ef\u5173\u95ed\u4fe1\u606f\u3002\u4ea4\u6613\u4e89\u8bae\u7531\u53cc\u65b9\u534f\u5546\u6216\u4f9d\u6cd5\u5904\u7406\u3002",15);Spinner reason=select("\u95ee\u9898\u5206\u7c7b",new String[]{"\u4fe1\u606f\u4e0d\u5b9e","\u5b89\u5168\u95ee\u9898","\u9a9a\u6270","\u5176\u4ed6"});EditText description=input("\u5177\u4f53\u60c5\u51b5","",TYPE_CLASS_TEXT|TYPE_TEXT_FLAG_MULTI_LINE);String id=UUID.randomUUID().toString();JSONObject[]saved=new JSONObject[1];Button submit=button("\u63d0\u4ea4\u4e3e\u62a5",()->{});submit.setOnClickListener(v->{if(saved[0]==null)saved[0]=data("requestId",id,"reason",new String[]{"inaccurate","unsafe","harassment","other"}[reason.getSelectedItemPosition()],"description",val(description));description.setEnabled(false);reason.setEnabled(false);task(submit,()->api.request("/v1/travel/listings/"+listing.optString("id")+"/reports",saved[0]),o->reports(false,0));});}
    /**
     * Lists the admin queue or the user's own reports, 20 per page, with a next-page button when
     * hasMore.
     */
    private void reports(boolean admin,int from){if(searchBar!=null){root.removeView(searchBar);searchBar=null;}page(admin?"\u5e73\u53f0\u4e3e\u62a5\u5ba1\u6838":"\u6211\u7684\u4e3e\u62a5");call(admin?"/v1/travel/admin/reports?offset="+from+"&limit=20":"/v1/travel/reports/mine?offset="+from+"&limit=20",null,d->{JSONArray a=d.getJSONArray("items");if(a.length()==0)label("\u6682\u65e0\u8bb0\u5f55",16);for(int i=0;i<a.length();i++){JSONObject report=a.getJSONObject(i);button(t(report.optString("status"))+" \u00b7 "+NativeDates.show(this,report.optString("createdAt")),()->reportDetail(report,admin));}if(d.optBoolean("hasMore"))button("\u4e0b\u4e00\u9875",()->reports(admin,from+20));});}
    /**
     * A decision is sent only for pending reports and needs listingVersion; report and listing
     * versions go with it, and success returns to the admin list.
     */
    private void reportDetail(JSONObject row,boolean admin){page(admin?"\u5e73\u53f0\u4e3e\u62a5\u5ba1\u6838":"\u4e3e\u62a5\u8be6\u60c5");call((admin?"/v1/travel/admin/reports/":"/v1/travel/reports/")+row.optString("id"),null,d->{JSONObject value=d.getJSONObject("report");if(admin&&value.optJSONObject("currentSnapshot")!=null)detailPhotos(value.getJSONObject("currentSnapshot").optJSONArray("images"));label(value.optString("description"),16);label(t(value.optString("status")),18);if(value.optJSONObject("decision")!=null)label(value.getJSONObject("decision").optString("note"),16);if(admin&&"pending".equals(value.optString("status"))){EditText note=input("\u5ba1\u6838\u4f9d\u636e","",TYPE_CLASS_TEXT|TYPE_TEXT_FLAG_MULTI_LINE);for(String decision:new String[]{"dismiss","close_listing"})button(decision.equals("dismiss")?"\u672a\u53d1\u73b0\u8fdd\u89c4\uff0c\u7ed3\u675f\u5ba1\u6838":"\u786e\u8ba4\u8fdd\u89c4\u5e76\u5173\u95ed\u4fe1\u606f",()->{if(value.isNull("listingVersion")){notice.setText(t("\u8bf7\u5237\u65b0\u8d44\u6599\u540e\u91cd\u8bd5\u3002"));return;}JSONObject body=data("requestId",UUID.randomUUID().toString(),"version",value.optInt("version"),"listingVersion",value.optInt("listingVersion"),"decision",decision,"note",val(note));QmxTheme.dialog(this).setMessage(t("\u786e\u8ba4\u672c\u6b21\u5ba1\u6838\u51b3\u5b9a\uff1f")).setNegativeButton(t("\u53d6\u6d88"),null).setPositiveButton(t("\u786e\u8ba4"),(x,y)->call("/v1/travel/admin/reports/"+value.optString("id")+"/decision",body,o->reports(true,0))).show();});}});}
    /**
     * Joins array items with ", "; null gives "".
     */
    private String join(JSONArray array){if(array==null)return"";List<String>values=new ArrayList<>();for(int i=0;i<array.length();i++)values.add(array.optString(i));return TextUtils.join(", ",values);}
    /**
     * Today's date as yyyy-MM-dd in Asia/Ho_Chi_Minh, so defaults follow the listing time zone,
     * not the device's.
     */
    private String today(){SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd",Locale.US);format.setTimeZone(TimeZone.getTimeZone("Asia/Ho_Chi_Minh"));return format.format(new Date());}
    /**
     * Reads an editor input by key through fields.
     */
    private String value(String key){return val(fields.get(key));}



    /**
     * Picks vi, en, or "vi / zh" for "zhvi"; any other language gets zh.
     */
    private String placeWords(String zh,String en,String vi){String language=AppLanguage.current(this);return "vi".equals(language)?vi:"en".equals(language)?en:"zhvi".equals(language)?vi+" / "+zh:zh;}

    /**
     * Codes 941, 942 and 943 stand for origin, destination and a stop; index -1 adds a new stop.
     * The draft snapshot lets receivePlan drop results if the draft changed meanwhile.
     */
    private void planPick(int request,int index){if(!planEnabled||pending!=null||loadingTerms||photoBusy)return;planIndex=index;planView=revision;planToken=api.session.token();planSnapshot=planDraft.toString();JSONObject old=request==941?planDraft.optJSONObject("origin"):request==942?planDraft.optJSONObject("destination"):planDraft.optJSONArray("stops").optJSONObject(index);Intent intent=new Intent(this,TravelPlaceActivity.class).putExtra("publishedPlace",true);if(old!=null)intent.putExtra("name",old.optString("name")).putExtra("lat",old.optDouble("latitude")).putExtra("lng",old.optDouble("longitude")).putExtra("address",old.optString("address")).putExtra("city",old.optString("city"));startActivityForResult(intent,request);}

    /**
     * The result applies only when the draft equals the snapshot taken at pick time. A new stop is
     * added only below 20 stops; otherwise the stop at planIndex is replaced.
     */
    private void receivePlan(int request,Intent data){if(!valid(planView,planToken)||!planEnabled||pending!=null||!planSnapshot.equals(planDraft.toString()))return;JSONObject place=TravelPlan.fromIntent(data);if(place==null)return;try{if(request==943){JSONArray stops=planDraft.getJSONArray("stops");if(planIndex<0){if(stops.length()>=20)return;stops.put(place);}else stops.put(planIndex,place);}else planDraft.put(request==941?"origin":"destination",place);planChanged=true;publishScope="publish:"+UUID.randomUUID();drawPlan();}catch(Exception error){error(error);}}

    /**
     * A stop can be added only once origin and destination exist. After a change, origin city
     * fills area, destination city fills destinationCities, and place names joined by arrows fill
     * travelRoute, cut to 600 characters like the typed field.
     */
    private void drawPlan(){if(planPanel==null)return;planPanel.removeAllViews();LinearLayout parent=body;body=planPanel;try{label(placeWords("\u5b9a\u4f4d\u3001\u641c\u7d22\u6216\u9009\u70b9\u3002\u786e\u8ba4\u53d1\u5e03\u540e\uff0c\u5730\u70b9\u4e0e\u8def\u7ebf\u968f\u4fe1\u606f\u5c55\u793a\u3002","Locate, search or choose a pin. Places and route appear with the listing after publishing.","\u0110\u1ecbnh v\u1ecb, t\u00ecm ho\u1eb7c ch\u1ecdn ghim. \u0110\u1ecba \u0111i\u1ec3m v\u00e0 tuy\u1ebfn hi\u1ec3n th\u1ecb c\u00f9ng tin sau khi \u0111\u0103ng."),14);drawPlanPoint(placeWords("\u51fa\u53d1\u5730 / \u6240\u5728\u4f4d\u7f6e","Departure / location","\u0110i\u1ec3m \u0111i / v\u1ecb tr\u00ed"),planDraft.optJSONObject("origin"),941,-1);JSONArray stops=planDraft.optJSONArray("stops");for(int i=0;i<stops.length();i++)drawPlanPoint(placeWords("\u9014\u7ecf\u70b9 ","Stop ","\u0110i\u1ec3m d\u1eebng ")+(i+1),stops.optJSONObject(i),943,i);drawPlanPoint(placeWords("\u76ee\u7684\u5730","Destination","\u0110i\u1ec3m \u0111\u1ebfn"),planDraft.optJSONObject("destination"),942,-1);Button add=button(placeWords("\u6dfb\u52a0\u9014\u7ecf\u70b9","Add stop","Th\u00eam \u0111i\u1ec3m d\u1eebng"),()->planPick(943,-1));add.setEnabled(planEnabled&&stops.length()<20&&planDraft.optJSONObject("origin")!=null&&planDraft.optJSONObject("destination")!=null);Button directions=button(placeWords("\u751f\u6210\u5bfc\u822a\u8def\u7ebf","Generate directions","T\u1ea1o tuy\u1ebfn d\u1eabn \u0111\u01b0\u1eddng"),()->openPlanRoutes(planDraft));directions.setEnabled(planEnabled&&!TravelPlan.directions(planDraft).isEmpty());if(!planEnabled)label(placeWords("\u4f4d\u7f6e\u4e0e\u8def\u7ebf\u529f\u80fd\u6b63\u5728\u66f4\u65b0\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002","Places and routes are being updated. Try later.","V\u1ecb tr\u00ed v\u00e0 tuy\u1ebfn \u0111ang c\u1eadp nh\u1eadt. Vui l\u00f2ng th\u1eed l\u1ea1i."),13);if(planChanged){JSONObject origin=planDraft.optJSONObject("origin"),destination=planDraft.optJSONObject("destination");fields.get("area").setText(origin==null?"":origin.optString("city"));fields.get("destinationCities").setText(destination==null?"":destination.optString("city"));List<String>values=new ArrayList<>();for(JSONObject place:TravelPlan.points(planDraft))values.add(place.optString("name"));String route=TextUtils.join(" \u2192 ",values);fields.get("travelRoute").setText(route.length()>600?route.substring(0,600):route);}}finally{body=parent;}}

    /**
     * An empty point shows only a chooser button; a chosen one also shows address and city.
     */
    private void drawPlanPoint(String title,JSONObject place,int request,int index){label(title,16);Button choose=button(place==null?placeWords("\u5b9a\u4f4d / \u641c\u7d22 / \u9009\u70b9","Locate / search / choose","\u0110\u1ecbnh v\u1ecb / t\u00ecm / ch\u1ecdn"):place.optString("name"),()->planPick(request,index));choose.setEnabled(planEnabled);if(place==null)return;label(place.optString("address")+" \u00b7 "+place.optString("city"),13);
        // Only origin and destination get a map card; tapping it reopens the picker for that
        // point.
        if(request!=943){ChatLocationCard card=new ChatLocationCard(this,new ChatLocationPoint(place.optDouble("latitude"),place.optDouble("longitude"),place.optString("name")),()->planPick(request,index),true);InputMapLayout.mark(card);body.addView(card,new LinearLayout.LayoutParams(-1,-2));}
        // Stops get up and down buttons that swap with a neighbour: moving stop 2 down swaps
        // indexes 2 and 3. A button is disabled at either end of the list.
        LinearLayout actions=new LinearLayout(this);actions.setOrientation(LinearLayout.HORIZONTAL);body.addView(actions);if(request==943){for(int direction:new int[]{-1,1}){Button move=new Button(this);move.setText(direction<0?"\u2191":"\u2193");move.setContentDescription(placeWords(direction<0?"\u4e0a\u79fb\u9014\u7ecf\u70b9":"\u4e0b\u79fb\u9014\u7ecf\u70b9",direction<0?"Move stop up":"Move stop down",direction<0?"\u0110\u01b0a \u0111i\u1ec3m l\u00ean":"\u0110\u01b0a \u0111i\u1ec3m xu\u1ed1ng"));move.setMinHeight(dp(48));theme.style(move);actions.addView(move,new LinearLayout.LayoutParams(0,-2,1));move.setEnabled(planEnabled&&index+direction>=0&&index+direction<planDraft.optJSONArray("stops").length());move.setOnClickListener(v->{if(pending==null&&planEnabled)try{JSONArray stops=planDraft.getJSONArray("stops");JSONObject other=stops.getJSONObject(index+direction);stops.put(index+direction,place);stops.put(index,other);planChanged=true;publishScope="publish:"+UUID.randomUUID();drawPlan();}catch(Exception error){error(error);}});}}
        // Removing a stop removes only it; removing origin or destination also clears every stop.
        Button remove=new Button(this);remove.setText(placeWords("\u79fb\u9664","Remove","X\u00f3a"));theme.style(remove);remove.setMinHeight(dp(48));actions.addView(remove,new LinearLayout.LayoutParams(0,-2,1));remove.setEnabled(planEnabled);remove.setOnClickListener(v->{if(pending==null&&planEnabled)try{if(request==943)planDraft.getJSONArray("stops").remove(index);else{planDraft.put(request==941?"origin":"destination",JSONObject.NULL);planDraft.put("stops",new JSONArray());}planChanged=true;publishScope="publish:"+UUID.randomUUID();drawPlan();}catch(Exception error){error(error);}});}

    /**
     * One route opens directly; several become a list of numbered segments to open one by one.
     */
    private void openPlanRoutes(JSONObject plan){List<String>routes=TravelPlan.directions(plan);if(routes.isEmpty())return;if(routes.size()==1){MapsBrowser.open(this,routes.get(0));return;}String[]labels=new String[routes.size()];for(int i=0;i<labels.length;i++)labels[i]=placeWords("\u5bfc\u822a\u7b2c "+(i+1)+" \u6bb5","Directions segment "+(i+1),"D\u1eabn \u0111\u01b0\u1eddng ch\u1eb7ng "+(i+1));QmxTheme.dialog(this).setTitle(placeWords("\u6309\u987a\u5e8f\u5206\u6bb5\u5bfc\u822a\uff0c\u4fdd\u7559\u5168\u90e8\u9014\u7ecf\u70b9","Directions in order, keeping every stop","D\u1eabn \u0111\u01b0\u1eddng theo ch\u1eb7ng, gi\u1eef \u0111\u1ee7 \u0111i\u1ec3m d\u1eebng")).setItems(labels,(d,which)->MapsBrowser.open(this,routes.get(which))).setNegativeButton(t("\u53d6\u6d88"),null).show();}

    /**
     * Returns false when there is no plan or no points, so detail falls back to the service map.
     * Map cards are added only for the plan's origin and destination objects.
     */
    private boolean showPlanDetails(JSONObject listing){JSONObject plan=TravelPlan.read(listing.optJSONObject("travelPlan"));if(plan==null||TravelPlan.points(plan).isEmpty())return false;label(placeWords("\u5730\u70b9\u4e0e\u8def\u7ebf","Places and route","\u0110\u1ecba \u0111i\u1ec3m v\u00e0 tuy\u1ebfn"),18);for(JSONObject place:TravelPlan.points(plan)){label(place.optString("name"),16);label(place.optString("address")+" \u00b7 "+place.optString("city"),13);Button navigate=button(placeWords("\u5bfc\u822a\u5230\u8fd9\u91cc","Navigate here","D\u1eabn \u0111\u01b0\u1eddng \u0111\u1ebfn \u0111\u00e2y"),()->verifyPlan(listing,plan,()->BusNavigation.chooseUrl(this,MapsBrowserTarget.search(TravelPlan.coordinate(place)))));navigate.setEnabled(TravelPlan.available(listing));if(place==plan.optJSONObject("origin")||place==plan.optJSONObject("destination"))body.addView(new ChatLocationCard(this,new ChatLocationPoint(place.optDouble("latitude"),place.optDouble("longitude"),place.optString("name")),()->navigate.performClick(),true),new LinearLayout.LayoutParams(-1,-2));}
        if(!TravelPlan.directions(plan).isEmpty()){Button routes=button(placeWords("\u751f\u6210\u5bfc\u822a\u8def\u7ebf","Generate directions","T\u1ea1o tuy\u1ebfn d\u1eabn \u0111\u01b0\u1eddng"),()->verifyPlan(listing,plan,()->openPlanRoutes(plan)));routes.setEnabled(TravelPlan.available(listing));}return true;}

    /**
     * Navigation runs only if the fresh listing is still available with the same id and version
     * and an identical plan string.
     */
    private void verifyPlan(JSONObject expected,JSONObject original,Runnable navigate){call("/v1/travel/listings/"+expected.optString("id"),null,d->{JSONObject fresh=d.getJSONObject("listing");JSONObject current=TravelPlan.read(fresh.optJSONObject("travelPlan"));if(!TravelPlan.available(fresh)||!expected.optString("id").equals(fresh.optString("id"))||expected.optInt("version")!=fresh.optInt("version")||current==null||!current.toString().equals(original.toString())){notice.setText(placeWords("\u4fe1\u606f\u5df2\u53d8\u5316\uff0c\u8bf7\u5237\u65b0\u540e\u518d\u5bfc\u822a\u3002","Listing changed. Refresh before navigating.","Tin \u0111\u00e3 thay \u0111\u1ed5i. T\u1ea3i l\u1ea1i tr\u01b0\u1edbc khi d\u1eabn \u0111\u01b0\u1eddng."));return;}navigate.run();});}
    /**
     * Redraws both place cards from location and serviceArea.
     */
    private void drawPlaceCards(){drawPlaceCard(locationCardHost,location,901);drawPlaceCard(serviceCardHost,serviceArea,904);}
    /**
     * Invalid coordinates show no card. The service area is snapped to a 0.05 degree grid:
     * latitude 21.0287 becomes 21.05.
     */
    private void drawPlaceCard(LinearLayout host,JSONObject value,int request){if(host==null)return;host.removeAllViews();if(value==null)return;double lat=value.optDouble("latitude",Double.NaN),lng=value.optDouble("longitude",Double.NaN);if(!LocationQuality.coordinates(lat,lng))return;if(request==904){lat=Math.round(lat/0.05)*0.05;lng=Math.round(lng/0.05)*0.05;}host.addView(new ChatLocationCard(this,new ChatLocationPoint(lat,lng,value.optString("name")),()->pickPlace(request,false),true),new LinearLayout.LayoutParams(-1,-2));}

    /**
     * Duplicate URIs in one pick are merged, and a pick larger than the remaining slots is refused
     * whole. Any prepare failure discards the batch; entries whose "data" matches an existing
     * photo are skipped.
     */
    private void receivePhotos(Intent data){if(!valid(photoView,photoToken)||!photoEnabled||photos.length()>=9||photoBusy||loadingTerms||photoPanel==null)return;List<Uri>uris=new ArrayList<>();ClipData clip=data.getClipData();if(clip!=null)for(int i=0;i<clip.getItemCount();i++){Uri uri=clip.getItemAt(i).getUri();if(uri!=null&&!uris.contains(uri))uris.add(uri);}else if(data.getData()!=null)uris.add(data.getData());if(uris.isEmpty())return;if(uris.size()>9-photos.length()){notice.setText(t("\u6700\u591a\u6dfb\u52a09\u5f20\u56fe\u7247\u3002"));return;}photoBusy=true;drawPhotos();task(null,()->{try{JSONArray prepared=new JSONArray();for(Uri uri:uris)prepared.put(TravelPhotos.prepare(this,uri));return data("photos",prepared);}catch(Exception ignored){return data("photoError",true);}},prepared->{photoBusy=false;if(prepared.optBoolean("photoError")){notice.setText(t("\u56fe\u7247\u65e0\u6cd5\u5904\u7406\uff0c\u8bf7\u9009\u62e920MB\u4ee5\u5185\u7684\u5176\u4ed6\u56fe\u7247\u3002"));drawPhotos();return;}JSONArray items=prepared.getJSONArray("photos");for(int i=0;i<items.length();i++){JSONObject photo=items.getJSONObject(i);boolean duplicate=false;for(int j=0;j<photos.length();j++)duplicate|=photos.getJSONObject(j).optString("data").equals(photo.optString("data"));if(!duplicate&&photos.length()<9)photos.put(photo);}publishScope="publish:"+UUID.randomUUID();drawPhotos();});}

    /**
     * Request 904 opens the picker in region-only mode and 901 passes the current location; other
     * codes start empty.
     */
    private void pickPlace(int request,boolean cityOnly){hideKeyboard();Intent intent=new Intent(this,TravelPlaceActivity.class).putExtra("placeTitle",request==902?"\u9009\u62e9\u670d\u52a1\u6240\u5728\u5730":request==903?"\u9009\u62e9\u76ee\u7684\u5730":request==904?"\u9009\u62e9\u516c\u5f00\u670d\u52a1\u533a\u57df":"\u9009\u62e9\u4f4d\u7f6e").putExtra("cityOnly",cityOnly).putExtra("regionOnly",request==904);JSONObject old=request==904?serviceArea:request==901?location:null;if(old!=null)intent.putExtra("name",old.optString("name")).putExtra("lat",old.optDouble("latitude")).putExtra("lng",old.optDouble("longitude"));startActivityForResult(intent,request);}
    /**
     * Canceled results and any result while pending are ignored. Search location 905 is snapped to
     * a 0.05 degree grid and switches sort to "nearest". Other codes need the editor, and a
     * service area is set only after confirmation.
     */
    @Override protected void onActivityResult(int request,int code,Intent data){super.onActivityResult(request,code,data);if(code!=RESULT_OK||data==null||pending!=null)return;if(request>=941&&request<=943){receivePlan(request,data);return;}if(request==907){receivePhotos(data);return;}if(request==905){searchNear=data("latitude",Math.round(data.getDoubleExtra("lat",0)/.05)*.05,"longitude",Math.round(data.getDoubleExtra("lng",0)/.05)*.05);sort="nearest";searchOptions();return;}if(!fields.containsKey("area"))return;String name=data.getStringExtra("name");if(name==null||name.trim().isEmpty())return;if(request==904){JSONObject region=data("name",t("\u7ea6\u7565\u670d\u52a1\u533a\u57df"),"latitude",Math.round(data.getDoubleExtra("lat",0)/.05)*.05,"longitude",Math.round(data.getDoubleExtra("lng",0)/.05)*.05);QmxTheme.dialog(this).setMessage(t("\u786e\u8ba4\u516c\u5f00\u7ea6\u7565\u670d\u52a1\u533a\u57df\uff1f\u4e0d\u4f1a\u516c\u5f00\u79c1\u6709\u7cbe\u786e\u5730\u70b9\u3002")).setNegativeButton(t("\u53d6\u6d88"),null).setPositiveButton(t("\u786e\u8ba4"),(d,w)->{serviceArea=region;serviceAreaLabel.setText(region.optString("name"));drawPlaceCards();}).show();return;}
        // Code 902 sets the area; 903 adds a new city, up to 12; 901 stores the exact location and
        // redraws the cards.
        if(request==902)fields.get("area").setText(name);else if(request==903){List<String>cities=new ArrayList<>();if(!value("destinationCities").isEmpty())cities.addAll(Arrays.asList(value("destinationCities").split(", ")));if(!cities.contains(name)&&cities.size()<12)cities.add(name);fields.get("destinationCities").setText(TextUtils.join(", ",cities));}else if(request==901){location=data("name",name,"latitude",data.getDoubleExtra("lat",0),"longitude",data.getDoubleExtra("lng",0));locationLabel.setText(name+" \u00b7 "+t("\u5730\u56fe\u4f4d\u7f6e\u4ec5\u672c\u4eba\u53ef\u89c1"));drawPlaceCards();}}
    /**
     * Back is blocked while a publish is unconfirmed, showing the retry notice instead.
     */
    @Override public void onBackPressed(){if(pending!=null){notice.setText(t("\u7ed3\u679c\u5c1a\u672a\u786e\u8ba4\uff0c\u8bf7\u91cd\u8bd5\u539f\u8bf7\u6c42\u3002"));return;}super.onBackPressed();}
}
