/*
 * Static helpers build themed AlertDialogs. They cover one-button message alerts, yes/no prompts,
 * one-time alerts remembered in UserDefaults, list pickers that can scroll to a starting row, and
 * a WebView dialog for a page. Nested listener classes turn dialog button and cancel callbacks
 * into YesClicked, NoClicked or OkayClicked Events for an optional IEventListener.
 * createAlertDialog is the common base: the show methods replace its buttons and then show it. The
 * page dialog stores the URL it is showing in one static field shared by every such dialog, and
 * uses it to decide whether a tapped link stays inside or opens externally.
 */
package com.welnetra.mobile.util;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.welnetra.mobile.fragments.BaseArrayAdapter;
import com.welnetra.mobile.fragments.BaseArrayAdapterItem;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class Alert
{
    public static String YesClicked = "Alert_YesClicked";
    public static String NoClicked = "Alert_NoClicked";
    public static String OkayClicked = "Alert_OkayClicked";
    
    /**
     * Static, so opening a second page dialog overwrites the URL that the first dialog's link
     * handler compares against.
     */
    private static String currentURL;
    
    public static class AlertArrayAdapter<T> extends BaseArrayAdapter<T>
    {
        AlertArrayAdapter(Context context, List<T> objects)
        {
            super(context, R.layout.dialog_item_layout, true, objects);
        }
    };

    public static class ListDialogAdapter extends BaseArrayAdapter<BaseArrayAdapterItem>
    {
        public ListDialogAdapter(Context context, List<BaseArrayAdapterItem> objects)
        {
            super(context, R.layout.dialog_item_layout, true, objects);
            // These colour fields are inherited from BaseArrayAdapter; AlertArrayAdapter uses the
            // same row layout but leaves them unchanged.
            titleColorResource = R.color.dialog_item_text;
            headerBackgroundColorResource = R.color.dialog_item_header;
            headerTitleColorResource = R.color.dialog_item_header_text;
            disabledTitleColorResource = R.color.dialog_item_disabled_text;
        }
    }
    
    private static class OkayClickListener implements DialogInterface.OnClickListener
    {
        private IEventListener listener;
        
        public OkayClickListener(IEventListener listener)
        { this.listener = listener; }

        public void onClick(DialogInterface dialog, int which)
        {
            // The dialog is dismissed before the listener runs, so a handler that opens another
            // dialog does not stack it on this one.
            dialog.dismiss();
            if (listener != null)
                listener.handleEvent(new Event(OkayClicked));
        }
    }
    
    private static class CancelClickListener implements DialogInterface.OnCancelListener
    {
        private IEventListener listener;
        
        public CancelClickListener(IEventListener listener)
        { this.listener = listener; }

        /**
         * Cancelling with back or an outside touch reports OkayClicked, the same event as the
         * button, so a caller handles both with one case.
         */
        public void onCancel(DialogInterface dialog)
        {
            dialog.dismiss();
            if (listener != null)
                listener.handleEvent(new Event(OkayClicked));
        }
    }
    
    private static class YesNoClickListener implements DialogInterface.OnClickListener
    {
        private IEventListener listener;
        
        public YesNoClickListener(IEventListener listener)
        { this.listener = listener; }

        public void onClick(DialogInterface dialog, int which)
        {
            dialog.dismiss();
            if (listener != null)
            {
                // BUTTON1 is the slot showYesNoAlert fills with Yes; any other value, including
                // BUTTON2 for No, reports NoClicked.
                if (which == DialogInterface.BUTTON1)
                    listener.handleEvent(new Event(YesClicked));
                else
                    listener.handleEvent(new Event(NoClicked));
            }
        }
    }

    private static class CloseClickListener implements DialogInterface.OnClickListener
    {
        private IEventListener listener;
        
        public CloseClickListener(IEventListener listener)
        { this.listener = listener; }

        /**
         * No dismiss call is made here; AlertDialog buttons close the dialog themselves after the
         * listener runs.
         */
        public void onClick(DialogInterface dialog, int which)
        {
            if (listener != null)
                listener.handleEvent(new Event(OkayClicked));
        }
    }
    
    /**
     * The title argument is shown as the message; the title bar always comes from
     * createAlertDialog.
     */
    public static void showAlertOnce(Context context, String title, String code, boolean yesNo, IEventListener listener)
    {
        if (UserDefaults.getInstance().getBoolean(code, false))
            return;
        
        // The flag is stored before the dialog is shown, so the alert never returns for this code,
        // even if it is dismissed without an answer.
        UserDefaults.getInstance().setBoolean(code, true);
        if (yesNo)
            showYesNoAlert(context, title, listener);
        else
            showAlert(context, title);
    }
    
    public static void showAlert(Context context, String message)
    {
        if (context == null)
            return;
        
        showAlert(context, message, null);
    }
    
    /**
     * The resource id is resolved through StringUtils rather than through the passed context.
     */
    public static void showAlert(Context context, int resource)
    {
        if (context == null)
            return;
        
        showAlert(context, StringUtils.getResourceString(resource), null);
    }

    public static void showAlert(Context context, int resource, IEventListener listener)
    {
        if (context == null)
            return;
        
        showAlert(context, StringUtils.getResourceString(resource), listener);
    }

    /**
     * handler may be null, in which case the buttons and cancel just close the dialog.
     */
    public static void showAlert(Context context, String message, IEventListener handler)
    {
        if (context == null)
            return;
        
        AlertDialog alertDialog = createAlertDialog(context, message, true);
        alertDialog.setOnCancelListener(new CancelClickListener(handler));
        // Replacing BUTTON1 overrides the listener-less okay button set in createAlertDialog, so
        // the handler gets OkayClicked.
        alertDialog.setButton(AlertDialog.BUTTON1, context.getResources().getString(R.string.alert_button_okay), new OkayClickListener(handler));
        alertDialog.show();
    }
    
    /**
     * Returns null when context is null. The boolean only decides whether back or an outside touch
     * can cancel the dialog.
     */
    public static AlertDialog createAlertDialog(Context context, String message, boolean fullscreen)
    {
        if (context == null)
            return null;
        
        ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.DialogTheme);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
        builder.setTitle(ResourceUtils.getResourceString(R.string.alert_title));
        if (message != null)
            builder.setMessage(message);
        builder.setCancelable(fullscreen);
        // This default okay button only closes the dialog; callers that need an event replace it
        // via setButton.
        builder.setPositiveButton(R.string.alert_button_okay, new OkayClickListener(null));
        AlertDialog dialog = builder.create();
        updateColors(context, dialog);
        return dialog;
    }
    
    public static void showYesNoAlert(Context context, int resource, IEventListener handler)
    {
        if (context == null)
            return;
        
        showYesNoAlert(context, StringUtils.getResourceString(resource), handler);
    }
    
    public static void showYesNoAlert(Context context, String message, IEventListener handler)
    {
        if (context == null)
            return;
        
        // Not cancelable and no cancel listener is set, so the user must choose Yes or No to close
        // it.
        AlertDialog alertDialog = createAlertDialog(context, message, false);
        alertDialog.setButton(AlertDialog.BUTTON1, context.getResources().getString(R.string.alert_button_yes), new YesNoClickListener(handler));
        alertDialog.setButton(AlertDialog.BUTTON2, context.getResources().getString(R.string.alert_button_no), new YesNoClickListener(handler));
        alertDialog.show();
    }

    public static AlertDialog.Builder showListDialog(Context context, String title, ArrayList<BaseArrayAdapterItem> items, DialogInterface.OnClickListener listener)
    {
        // A start position of -1 means no initial scroll.
        return showListDialog(context, title, items, listener, -1);
    }
    
    public static AlertDialog.Builder showListDialog(Context context, String title, ArrayList<BaseArrayAdapterItem> items, DialogInterface.OnClickListener listener, int startPos)
    {
        return showListDialog(context, title, new ListDialogAdapter(context, items), listener, startPos);
    }
    
    /**
     * Returns the builder rather than the dialog already shown, so a caller calling create or show
     * on it gets a second, separate dialog.
     */
    private static AlertDialog.Builder showListDialog(Context context, String title, BaseArrayAdapter adapter, final DialogInterface.OnClickListener listener, int startPos)
    {
        ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.DialogTheme);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
        if (title != null)
            builder.setTitle(title);
        builder.setCancelable(true);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // A row tap cancels the dialog before forwarding the row index to the caller's
                // listener.
                dialog.cancel();
                if (listener != null)
                    listener.onClick(dialog, which);
            }
        });
        builder.setNegativeButton(R.string.alert_button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            { dialog.cancel(); }
        });
        AlertDialog dialog = builder.create();
        updateColors(context, dialog);
        dialog.show();
        
        // Scrolling is attempted only for a non-negative start position and only after show.
        if (startPos >= 0 && dialog.getListView() != null)
            ensureVisible(dialog.getListView(), startPos);
        
        return builder;
    }
    
    private static class EnsureVisibleTask implements TaskUtils.ITask
    {
        ListView lv;
        int pos;
        
        EnsureVisibleTask(ListView lv, int pos)
        {
            this.lv = lv;
            this.pos = pos;
        }
        
        /**
         * Calls ensureVisible again, which reschedules this task every 100 ms until the list
         * reports visible positions. There is no retry limit; only a null or empty list stops it.
         */
        public void run()
        {
            Alert.ensureVisible(lv, pos);
        }
    }
    
    // Retries until the list has been laid out, then scrolls to the position
    private static void ensureVisible(ListView lv, int pos)
    {
        // A null or empty list ends the retry loop without scrolling.
        if (lv == null || lv.getCount() == 0)
            return;
        
        int firstVisiblePosition = lv.getFirstVisiblePosition();
        int lastVisiblePosition = lv.getLastVisiblePosition();
        // Arguments are position, a 100-pixel offset from the top and a zero duration, so the jump
        // is effectively immediate.
        if (firstVisiblePosition != ListView.INVALID_POSITION && lastVisiblePosition != ListView.INVALID_POSITION)
            lv.smoothScrollToPositionFromTop(pos, 100, 0);
        else
            TaskUtils.runTaskInMainThread(new EnsureVisibleTask(lv, pos), 100l);
    }
    
    public static AlertDialog.Builder showAboutView(Context context, String title, String url, IEventListener handler)
    {
        return showAboutView(context, title, url, null, handler);
    }
    
    public static AlertDialog.Builder showAboutView(final Context context, String title, String url, String buttonText, IEventListener handler)
    {
        if (context == null)
            return null;
        
        // Stored before loading so the first tapped link is compared against the starting page.
        currentURL = url;
        
        ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.DialogTheme);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
        builder.setTitle(title);
        
        WebView webView = new WebView(context);
        // The WebView loads the decoded form of the URL, while currentURL keeps the raw argument
        // used in link comparisons.
        webView.loadUrl(NetUtils.urlAfterSmartDecoding(url));
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                boolean shouldOverload;
                
                // Links leaving the current site (or local files) open in an external viewer
                if (currentURL != null)
                {
                    // From a local file, only other file links stay inside the dialog; any other
                    // scheme goes to an external viewer.
                    if (currentURL.startsWith("file://"))
                        shouldOverload = !url.startsWith("file://");
                    else
                        shouldOverload = !urlStart(currentURL).equals(urlStart(url));
                }
                else
                {
                    // Before any URL is stored, every link stays inside the dialog.
                    shouldOverload = false;
                }
                if (shouldOverload)
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    try
                    {
                        context.startActivity(intent);
                    }
                    catch (ActivityNotFoundException ex)
                    {
                        // no app can handle this link
                    }
                    // Returns true even when no app could open the link, so the tap is simply
                    // dropped and the WebView stays on the current page.
                    return true;
                }
                else
                {
                    // Updating the stored URL makes later links compare against the page now
                    // shown.
                    currentURL = url;
                    view.loadUrl(url);
                    return true;
                }
            }
        });
        
        // A hidden EditText is added below the WebView.
        LinearLayout layout = new LinearLayout(context);
        EditText text = new EditText(context);
        text.setVisibility(View.GONE);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(webView, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        layout.addView(text, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        builder.setView(layout);
        
        // Uses the close string when no button text is passed; the handler receives OkayClicked
        // when the button is pressed.
        builder.setNegativeButton(buttonText != null ? buttonText : ResourceUtils.getResourceString(R.string.alert_button_close), new CloseClickListener(handler));
        AlertDialog dialog = builder.create();
        updateColors(context, dialog);
        dialog.show();
        return builder;
    }
    
    private static String urlStart(String url)
    {
        // getAuthority includes user info and port as well as the host; any parse failure is
        // mapped to an empty string.
        try
        { return new URL(url).getAuthority(); }
        catch (Exception ex)
        { return ""; }
    }

    /**
     * Called on every dialog these helpers create, before it is shown.
     */
    public static void updateColors(Context context, AlertDialog dialog)
    {
    }
}
