/*
 * Describes one node of a tree of view definitions read from settings, turns it into Android
 * views, and later fills those views from a data object. inflate builds this node's view, picks
 * layout params from the parent's class, recurses into childitems for linear layouts, and then
 * applies padding and background. It tags each view with tag, value or orvalues. bindValues must
 * run afterwards on the inflated root: it finds each node's view by that same tag and sets its
 * text or visibility from the field named by value or orvalues. Sizes, gravity and colors arrive
 * as strings and are parsed here.
 */
package businessobjects.MDS.Settings;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import businessobjects.DAS.ActivityTask;
import businessobjects.DAS.DASTask;
import businessobjects.MAS.Installation;
import businessobjects.MAS.Task;
import businessobjects.MDS.Translation;
import businessobjects.Utils;

import com.mivalin.nemofive.R;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import views.IconTextView;

public class Layout implements Serializable
{
    private static final long serialVersionUID = 3053070977193770904L;

    private static final String TAG = "Layout";

    /**
     * Node kinds, matched case-insensitively against layout; any other value makes inflate return
     * null.
     */
    private static final String LINEARLAYOUT = "linearlayout";
    private static final String TEXTVIEW ="textview";
    private static final String LINE = "line";
    private static final String ICONVIEW = "iconview";
    private static final String IMAGEVIEW = "imageview";

    /**
     * Date pattern passed to getFieldValue when value or orvalues are looked up.
     */
    public String dateformat;
    public String layout = LINEARLAYOUT; //also textview, line, iconview, imageview
    /**
     * Explicit key for findViewWithTag; when null, the value or orvalues field itself becomes the
     * tag, so inflate and bindValues must make the same choice.
     */
    public String tag;
    /**
     * Name of the field that getValue reads from the bound object.
     */
    public String value;
    /**
     * Fallback field names that getOrValue tries in order; the first result that is not blank
     * wins.
     */
    public List<String> orvalues;
    /**
     * Static text, passed through Translation.Translate for text views and set unchanged on icon
     * views; when value or orvalues is also set, bindValues only shows or hides this text.
     */
    public String text;
    public String textsize;
    public String textstyle; //bold
    public String color;
    public String background;
    public String padding; //dp, sp or px value
    public String paddingleft; //dp, sp or px value
    public String paddingright; //dp, sp or px value
    public String paddingtop; //dp, sp or px value
    public String paddingbottom; //dp, sp or px value
    public String margin; //dp, sp or px value
    public String marginleft; //dp, sp or px value
    public String marginright; //dp, sp or px value
    public String margintop; //dp, sp or px value
    public String marginbottom; //dp, sp or px value
    public String height; //1 dp, match_parent (fill_parent), or wrap_content
    public String width; //1 dp, match_parent (fill_parent), or wrap_content
    public String orientation; //vertical
    /**
     * Applied only for a LinearLayout parent, and only when above 0.
     */
    public float weight;
    public String gravity;
    public Integer maxlines;
    public Boolean singleline;
    public String image;
    public Integer printwidth;
    public Boolean usespixelsizes;

    /**
     * Nested nodes; they are inflated and bound only when layout is linearlayout.
     */
    public List<Layout> childitems;

    /**
     * Returns null for an unknown layout kind; parentview is used only to choose the type of
     * layout params.
     */
    public View inflate(Context context, View parentview){
        View view = null;

        // The default is written back into the field, so later bindValues calls see linearlayout
        // rather than calling equalsIgnoreCase on null.
        if (layout == null)
            layout = LINEARLAYOUT;

        if (layout.equalsIgnoreCase(LINEARLAYOUT)){
            view = new LinearLayout(context);

            // Any value other than horizontal gives a vertical layout, including a misspelt one.
            if (orientation == null || orientation.equalsIgnoreCase("horizontal"))
                ((LinearLayout) view).setOrientation(LinearLayout.HORIZONTAL);
            else
                ((LinearLayout) view).setOrientation(LinearLayout.VERTICAL);

            if (gravity != null){
                ((LinearLayout) view).setGravity(getGravity());
            }

            // A linear layout is never tagged with orvalues, which matches bindValues using only
            // value for it.
            if (tag != null)
                view.setTag(tag);
            else if (value != null)
                view.setTag(value);
        }else if (layout.equalsIgnoreCase(TEXTVIEW)){
            view = new TextView(context);

            if (gravity != null){
                ((TextView) view).setGravity(getGravity());
            }

            if (maxlines != null){
                ((TextView) view).setMaxLines(maxlines);
            }

            // The tag priority of tag, then orvalues, then value mirrors the branch order
            // bindValues uses for text views, so its lookup finds this view.
            if (tag != null)
                view.setTag(tag);
            else if (orvalues != null)
                view.setTag(orvalues);
            else if (value != null)
                view.setTag(value);

            if (text != null)
                ((TextView) view).setText(Translation.Translate(text));

            // An explicit size is parsed into pixels, falling back to the font_size dimension when
            // parsing fails; for example "14sp" goes through getSpPixels. This path sets the base
            // text color by hand, while the other path takes both size and color from the theme's
            // textBody style.
            if (textsize != null){
                int defaultValue = (int)context.getResources().getDimension(R.dimen.font_size);
                ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, getSize(context, textsize, defaultValue));
                ((TextView) view).setTextColor(ContextCompat.getColor(context, R.color.text_color));
            }else
                setTextAppearance(context, ((TextView) view));

            if (textstyle != null){
                ((TextView) view).setTypeface(getTextStyle());
            }

            ((TextView)view).setSingleLine((singleline != null) ? singleline : false);
            // Applied after setSingleLine, and only when single-line mode is off.
            if (maxlines != null && (singleline == null || !singleline))
                ((TextView) view).setMaxLines(maxlines);

            // Runs after the size or appearance step, so a parsed color overrides the default; an
            // unparsable string is only logged and the earlier color stays.
            if (color != null){
                try {
                    ((TextView) view).setTextColor(Color.parseColor(color));
                }catch (Exception e){
                    Log.w(TAG, "Setting text color error: "+ color);
                }
            }
        }else if (layout.equalsIgnoreCase(LINE)) {
            // A plain view used as a separator line; its size comes entirely from width and
            // height.
            view = new View(context);
            // A given background is applied at the end of inflate instead.
            if (background == null)
                view.setBackgroundColor(ContextCompat.getColor(context, R.color.text_color));
        }else if (layout.equalsIgnoreCase(ICONVIEW)){
            view = new IconTextView(context);

            if (text != null)
                ((IconTextView) view).setText(text);

            // Icon and image views check value before orvalues, the same order bindValues uses for
            // them.
            if (tag != null)
                view.setTag(tag);
            else if (value != null)
                view.setTag(value);
            else if (orvalues != null)
                view.setTag(orvalues);

            if (color != null){
                try {
                    ((IconTextView) view).setTextColor(Color.parseColor(color));
                }catch (Exception e){
                    Log.w(TAG, "Setting icon color error: "+ color);
                }
            }

            // The 5dp defaults are written into the fields themselves, so they stay on this
            // object; they only take effect under a LinearLayout parent, where setMargins reads
            // them.
            if (margin == null && marginleft == null && marginright == null){
                marginleft = "5dp";
                marginright = "5dp";
            }
        }else if (layout.equalsIgnoreCase(IMAGEVIEW)){
            view = new ImageView(context);

            // The image arrives as a Base64 string and is decoded into a bitmap by
            // Utils.Image.decodeBase64.
            if (image != null){
                ((ImageView) view).setScaleType(ImageView.ScaleType.FIT_CENTER);
                ((ImageView) view).setImageBitmap(Utils.Image.decodeBase64(image));
            }

            if (tag != null)
                view.setTag(tag);
            else if (value != null)
                view.setTag(value);
            else if (orvalues != null)
                view.setTag(orvalues);
        }

        // Params are picked by the parent's exact class name, so subclasses fall to the default
        // case and get no margins. parentview must be non-null
        // even when the view is null.
        ViewGroup.LayoutParams layoutParams;
        String classname = parentview.getClass().getName();
        switch (classname) {
            case "android.widget.ListView":
                // List rows need AbsListView params; no margins are applied in this case.
                layoutParams = new AbsListView.LayoutParams(getSize(context, width, ViewGroup.LayoutParams.WRAP_CONTENT), getSize(context, height, ViewGroup.LayoutParams.WRAP_CONTENT));
                break;
            case "android.widget.LinearLayout":
                // A positive weight, for example 1, makes this view share the LinearLayout's
                // leftover space with other weighted siblings.
                if (weight > 0){
                    layoutParams = new LinearLayout.LayoutParams(getSize(context, width, ViewGroup.LayoutParams.WRAP_CONTENT), getSize(context, height, ViewGroup.LayoutParams.WRAP_CONTENT), weight);
                }else
                    layoutParams = new LinearLayout.LayoutParams(getSize(context, width, ViewGroup.LayoutParams.WRAP_CONTENT), getSize(context, height, ViewGroup.LayoutParams.WRAP_CONTENT));

                setMargins(context, (LinearLayout.LayoutParams) layoutParams);
                break;
            default:
                layoutParams = new ViewGroup.LayoutParams(getSize(context, width, ViewGroup.LayoutParams.WRAP_CONTENT), getSize(context, height, ViewGroup.LayoutParams.WRAP_CONTENT));
                break;
        }

        if (view != null) {

            view.setLayoutParams(layoutParams);

            if (view instanceof ViewGroup) {
                if (childitems != null) {
                    if (layout.equalsIgnoreCase(LINEARLAYOUT)) {
                        for (Layout child : childitems){
                            // Each child is inflated with this LinearLayout as its parent, so
                            // children get LinearLayout params and their margins; a child of
                            // unknown kind returns null and is skipped.
                            View childView = child.inflate(context, view);
                            if (childView != null)
                                ((ViewGroup) view).addView(childView);
                        }
                    }
                }
            }

            // Padding affects only this view's own content area and is set after the children are
            // attached.
            setPaddings(context, view);

            // A background set last overrides the line's default color; a bad color string is
            // logged and ignored.
            if (background != null){
                try {
                    view.setBackgroundColor(Color.parseColor(background));
                }catch (Exception ex){
                    Log.w(TAG, "Setting background color error: "+ background);
                }
            }
        }

        return view;
    }

    /**
     * Resolves the theme attribute textBody to a style resource and applies it; before API 23 only
     * the overload that takes a Context is available.
     */
    private void setTextAppearance(Context context, TextView view){
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(R.attr.textBody, typedValue, true);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            view.setTextAppearance(context, typedValue.resourceId);
        }else {
            view.setTextAppearance(typedValue.resourceId);
        }
    }

    /**
     * Returns the first result that is non-empty once spaces are removed; for example, orvalues
     * [a, b] where a gives "" and b gives "X" yields "X". If every result is blank the last one is
     * returned, and an empty list yields "".
     */
    private String getOrValue(Object object){
        String value = "";
        Iterator<String> iterator = orvalues.iterator();
        while (iterator.hasNext() && value.replaceAll(" ", "").isEmpty()) {
            value = getValue(object, iterator.next());
        }
        return value;
    }

    /**
     * Dispatches on the object's runtime type to that type's getFieldValue; a null object or any
     * other type yields "".
     */
    private String getValue(Object object, String value){
        String data = "";
        if (object != null){
            if (object instanceof Task) {
               data = ((Task)object).getFieldValue(value, dateformat);
            }
            else if (object instanceof DASTask) {
                data = ((DASTask)object).getFieldValue(value, dateformat);
            }
            else if (object instanceof ActivityTask){
                data = ((ActivityTask)object).getFieldValue(value, dateformat);
            }else if (object instanceof Installation) {
                data = ((Installation)object).getFieldValue(value, dateformat);
            }
        }
        return data;
    }

    /**
     * Must receive the root view produced by inflate, or a view containing it, because every node
     * searches below that root for its own view by tag.
     */
    public void bindValues(Object object, View view){

        if (layout.equalsIgnoreCase(TEXTVIEW)) {
            // With static text, the data only decides visibility: a blank result hides the label
            // and anything else shows it.
            if (text != null && orvalues != null){
                TextView tv = view.findViewWithTag((tag != null) ? tag : orvalues);
                if (tv != null) {
                    String tagValue = getOrValue(object);
                    tv.setVisibility((tagValue.trim().isEmpty()) ? View.GONE : View.VISIBLE);
                }
            }else if (text != null && value != null){
                View v = view.findViewWithTag((tag != null) ? tag : value);
                if (v != null) {
                    String tagValue = getValue(object, value);
                    v.setVisibility((tagValue.trim().isEmpty()) ? View.GONE : View.VISIBLE);
                }
            }else if (orvalues != null) {
                TextView tv = view.findViewWithTag((tag != null) ? tag : orvalues);
                if (tv != null) {
                    tv.setText(getOrValue(object));
                }
            }
            else if (value != null){
                TextView tv = view.findViewWithTag((tag != null) ? tag : value);
                if (tv != null) {
                    tv.setText(getValue(object, value));
                }
            }
        }

        // For a single field, a result of blank, "0" or "false" hides the view, so numeric and
        // boolean flags work; with orvalues, only a blank result hides it.
        if (layout.equalsIgnoreCase(IMAGEVIEW) || layout.equalsIgnoreCase(ICONVIEW)) {
            if (value != null){
                View v = view.findViewWithTag((tag != null) ? tag : value);
                if (v != null) {
                    String tagValue = getValue(object, value).trim();
                    v.setVisibility((tagValue.isEmpty() || tagValue.equals("0") || tagValue.equals("false")) ? View.GONE : View.VISIBLE);
                }
            }
            else if (orvalues != null){
                View v = view.findViewWithTag((tag != null) ? tag : orvalues);
                if (v != null) {
                    String tagValue = getOrValue(object);
                    v.setVisibility((tagValue.trim().isEmpty()) ? View.GONE : View.VISIBLE);
                }
            }
        }

        // A linear layout can hide a whole group by value, using the same rule of blank, "0" or
        // "false".
        if (layout.equalsIgnoreCase(LINEARLAYOUT)){
            if (value != null){
                View v = view.findViewWithTag((tag != null) ? tag : value);
                if (v != null) {
                    String tagValue = getValue(object, value).trim();
                    v.setVisibility((tagValue.isEmpty() || tagValue.equals("0") || tagValue.equals("false")) ? View.GONE : View.VISIBLE);
                }
            }
        }

        // Children search the same root rather than their own view, so if two nodes share a tag,
        // both act on the first matching view.
        if (childitems != null) {
            if (layout.equalsIgnoreCase(LINEARLAYOUT)) {
                for (Layout child : childitems){
                    child.bindValues(object, view);
                }
            }
        }
    }

    /**
     * Only "bold", in any letter case, gives DEFAULT_BOLD; any other style gives the default
     * typeface.
     */
    private Typeface getTextStyle(){
        Typeface typeface = Typeface.DEFAULT;

        if (textstyle != null && textstyle.equalsIgnoreCase("bold"))
            typeface = Typeface.DEFAULT_BOLD;

        return typeface;
    }

    /**
     * Converts a size string into pixels or a LayoutParams constant: "match_parent" gives
     * MATCH_PARENT, "8px" gives 8, and "16dp" goes through getDpPixels. A null, unmatched or
     * unparsable string keeps defaultValue. The unit must follow at least one character, because
     * indexOf must be above 0.
     */
    private int getSize(Context context, String source, Integer defaultValue) {
        int size = defaultValue;
        if (source != null) {
            if (source.equalsIgnoreCase("match_parent"))
                size = ViewGroup.LayoutParams.MATCH_PARENT;
            else if (source.equalsIgnoreCase("fill_parent"))
                size = ViewGroup.LayoutParams.MATCH_PARENT;
            else if (source.equalsIgnoreCase("wrap_content"))
                size = ViewGroup.LayoutParams.WRAP_CONTENT;
            else if (source.indexOf("dp")  > 0) {
                try {
                    size = (int) Utils.Views.getDpPixels(context, Integer.parseInt(source.replace("dp", "")));
                } catch (Exception e){
                    Log.w(TAG, "Setting dp value error: "+ source);
                }
            } else if (source.indexOf("sp") > 0) {
                try {
                    size = (int) Utils.Views.getSpPixels(context, Integer.parseInt(source.replace("sp", "")));
                }catch (Exception ex){
                    Log.w(TAG, "Setting sp value error: "+ source);
                }
            }
            else if (source.indexOf("px") > 0) {
                try {
                    size = Integer.parseInt(source.replace("px", ""));
                }catch (Exception ex){
                    Log.w(TAG, "Setting px value error: "+ source);
                }
            }
        }
        return size;
    }

    /**
     * Splits the string on | and ORs together the matching Gravity flags, case-insensitively; for
     * example "center_vertical|right" gives CENTER_VERTICAL | RIGHT. Unknown tokens are ignored,
     * and if none match the result is 0.
     */
    private int getGravity(){
        int gravityValue = 0;

        if (gravity != null){
            StringTokenizer gravityTokens = new StringTokenizer(gravity, "|");
            String token;
            while (gravityTokens.hasMoreTokens()){
                token = gravityTokens.nextToken();
                if (token.equalsIgnoreCase("top"))
                    gravityValue = (gravityValue | Gravity.TOP);
                else if (token.equalsIgnoreCase("bottom"))
                    gravityValue = (gravityValue | Gravity.BOTTOM);
                else if (token.equalsIgnoreCase("left"))
                    gravityValue = (gravityValue | Gravity.LEFT);
                else if (token.equalsIgnoreCase("right"))
                    gravityValue = (gravityValue | Gravity.RIGHT);
                else if (token.equalsIgnoreCase("center_vertical"))
                    gravityValue = (gravityValue | Gravity.CENTER_VERTICAL);
                else if (token.equalsIgnoreCase("fill_vertical"))
                    gravityValue = (gravityValue | Gravity.FILL_VERTICAL);
                else if (token.equalsIgnoreCase("center_horizontal"))
                    gravityValue = (gravityValue | Gravity.CENTER_HORIZONTAL);
                else if (token.equalsIgnoreCase("fill_horizontal"))
                    gravityValue = (gravityValue | Gravity.FILL_HORIZONTAL);
                else if (token.equalsIgnoreCase("center"))
                    gravityValue = (gravityValue | Gravity.CENTER);
                else if (token.equalsIgnoreCase("fill"))
                    gravityValue = (gravityValue | Gravity.FILL);
                else if (token.equalsIgnoreCase("clip_vertical"))
                    gravityValue = (gravityValue | Gravity.CLIP_VERTICAL);
                else if (token.equalsIgnoreCase("clip_horizontal"))
                    gravityValue = (gravityValue | Gravity.CLIP_HORIZONTAL);
                else if (token.equalsIgnoreCase("start"))
                    gravityValue = (gravityValue | Gravity.START);
                else if (token.equalsIgnoreCase("end"))
                    gravityValue = (gravityValue | Gravity.END);
            }
        }
        return gravityValue;
    }

    /**
     * padding sets all four sides and overrides the single-side fields. Otherwise each side is
     * converted on its own and a missing side becomes 0, so setting only paddingleft to "4dp"
     * leaves top, right and bottom at 0. With none set, the view keeps its existing padding.
     */
    private void setPaddings(Context context, View view){

        if (padding != null || paddingleft != null || paddingright != null || paddingtop != null || paddingbottom != null){
            if (padding != null) {
                int value = getSize(context, padding, 0);
                view.setPadding(value, value, value, value);
            }
            else
                view.setPadding(getSize(context, paddingleft, 0), getSize(context, paddingtop,0), getSize(context, paddingright, 0), getSize(context, paddingbottom, 0));
        }
    }

    /**
     * Follows the same rules as setPaddings but writes into the LinearLayout params; it is called
     * only when the parent's class is exactly LinearLayout.
     */
    private void setMargins(Context context, LinearLayout.LayoutParams layoutParams){
        if (margin != null || marginleft != null || marginright != null || margintop != null || marginbottom != null){
            if (margin != null) {
                int value = getSize(context, margin, 0);
                layoutParams.setMargins(value, value, value, value);
            }
            else
                layoutParams.setMargins(getSize(context, marginleft, 0), getSize(context, margintop,0), getSize(context, marginright,0), getSize(context, marginbottom,0));
        }
    }
}
