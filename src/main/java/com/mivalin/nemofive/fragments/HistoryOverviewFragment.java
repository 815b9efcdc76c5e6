/*
 * Shows one task read-only as a vertical list of blocks, in the order the application settings
 * give for the finish overview. newInstance stores the task in the fragment arguments,
 * onCreateView reads it back into mTask, and only then does updateOverview build the views, so
 * mTask must be set before rendering. Each block has a default rendering built from tables and
 * text rows. Most blocks can instead take a custom layout produced by JSFunctionsFinishOverview
 * from a configured document. Image rows and form answers share one click listener that zooms a
 * thumbnail into the layout's expanded image view.
 */
package com.mivalin.nemofive.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import businessobjects.DAS.DASTask;
import businessobjects.DMS.DmsDocument;
import businessobjects.JSFunctionsFinishOverview;
import businessobjects.MAS.Address;
import businessobjects.MAS.CustomerDetails;
import businessobjects.MAS.Duration;
import businessobjects.MAS.Installation;
import businessobjects.MAS.Ledo;
import businessobjects.MAS.MasActionType;
import businessobjects.MAS.TaskDetails;
import businessobjects.MDS.Settings.Block;
import businessobjects.MDS.Settings.BlockHours;
import businessobjects.MDS.Settings.BlockMaterials;
import businessobjects.MDS.Settings.Layout;
import businessobjects.MDS.Translation;
import businessobjects.Registration.ActionStateRegistration;
import businessobjects.Registration.ArticleRegistration;
import businessobjects.Registration.DASStateRegistration;
import businessobjects.Registration.FormsRegistration;
import businessobjects.Registration.HourRegistration;
import businessobjects.Registration.ImageRegistration;
import businessobjects.Registration.LedoRegistration;
import businessobjects.Registration.MASRegistration;
import businessobjects.Utils;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.philviews.Answers;

import comparator.MaterialComparator;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import transformers.ImageZoom;

import views.TouchImageView;

public class HistoryOverviewFragment extends BaseFragment {

    /**
     * Argument key under which newInstance stores the task and onCreateView reads it back, so both
     * must use the same constant.
     */
    protected static final String HISTORYTASK = "HISTORYTASK";
    /**
     * Task being displayed. It is only assigned from the arguments, so a fragment built without
     * them leaves it null, and updateOverview dereferences it unconditionally.
     */
    private DASTask mTask;
    /**
     * Root view inflated in onCreateView; the image click listener looks up the expanded image and
     * container views inside it, so it must exist before any click.
     */
    private View mOverView;
    /**
     * Zoom helper recreated on every onCreateView with the platform's short animation duration.
     */
    private ImageZoom mImageZoom;

    /**
     * The framework recreates fragments through a public no-argument constructor, which is why the
     * task travels in the arguments bundle rather than a constructor parameter.
     */
    public HistoryOverviewFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Names the monitoring interaction so New Relic traces are grouped under this screen.
        NewRelic.setInteractionName("HistoryOverviewFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mTitle comes from BaseFragment and is set from the translation table, not directly from
        // the string resource.
        mTitle = Translation.Translate(inflater.getContext(), R.string.overview);

        if(getArguments() != null) {
            mTask = (DASTask) getArguments().getSerializable(HISTORYTASK);
        }

        mImageZoom = new ImageZoom(getResources().getInteger(
                android.R.integer.config_shortAnimTime));
        // Reuses the finish overview layout, then hides its bottom bar and task/workorder switch
        // so the screen offers no editing actions.
        mOverView = inflater.inflate(R.layout.finishoverview, container, false);
        mOverView.findViewById(R.id.bottombar).setVisibility(View.GONE);
        mOverView.findViewById(R.id.switch_task_workorder).setVisibility(View.GONE);
        // The overview is built once per view creation; nothing here rebuilds it later.
        updateOverview();
        return mOverView;
    }

    private void updateOverview() {
        // The configured block list decides both which sections appear and their order; a block
        // whose name matches no case below is skipped silently.
        List<Block> blocks = NemoApplication.getSettings().getFinishOverviewBlocks();
        ViewGroup blockContainer = mOverView.findViewById(R.id.finish_overview);

        JSFunctionsFinishOverview jsfo = new JSFunctionsFinishOverview();

        // These lookups run before the context check, so customerDetails and its invoice object
        // must be non-null even though the invoice address itself may be null.
        TaskDetails taskDetails = mTask.getDetails();
        CustomerDetails customerDetails = mTask.getCustomerDetails();
        Address address = customerDetails.getAddress();
        Address invoiceAddress = customerDetails.getInvoice().getAddress();

        // Clears earlier content so a repeated call does not stack duplicate blocks.
        blockContainer.removeAllViews();

        Context context = getContext();
        // getContext is null when the fragment is detached; returning here leaves the container
        // empty rather than half-built.
        if(context == null) {
            return;
        }

        for (Block block : blocks) {
            // Most cases follow one pattern: with a custom layout document, the JS helper builds a
            // Layout and a null result adds nothing; without one, a default block or table is
            // built.
            switch (block.getName()) {
                // Images have no custom layout path; each non-deleted image row is tagged with its
                // registration, which onImageClick casts back to read the external code.
                case "images":
                    List<ImageRegistration> images = mTask.getImages();
                    if(!images.isEmpty()) {
                        TableLayout imageTable = Utils.Views.addTable(getActivity(), blockContainer, R.string.images);
                        for(ImageRegistration image : images) {
                            if(!image._deleted) {
                                View row = image.getTableRow(getActivity(), true, block);
                                row.setOnClickListener(onImageClick);
                                row.setTag(image);
                                imageTable.addView(row);
                            }
                        }
                    }
                    break;
                case "task":
                    if(block.getCustomLayoutExternalCodeDoc() != null) {
                        // The custom task layout receives the whole task, the block's extra data
                        // and the current translation language, while the other address and
                        // description blocks only get the task details.
                        Layout layout = jsfo.getTask(mTask, null, block.customlayoutextradata,
                                NemoApplication.getTranslations().language,
                                block.getCustomLayoutExternalCodeDoc());
                        if(layout != null) {
                            blockContainer.addView(layout.inflate(context, blockContainer));
                        }
                    }
                    else {
                        // Default task block: task id and workorder id joined with " - ", then
                        // visit type and report code each as external code plus description.
                        Utils.Views.addBlock(getContext(), blockContainer, R.string.task,
                                Utils.join(" - ", mTask.getTaskid(), mTask.getWorkorderid()),
                                Utils.join(" ", taskDetails.getVisittype().externalcode,
                                        taskDetails.getVisittype().getDescription()),
                                Utils.join(" ", taskDetails.getReportcode().externalcode,
                                        taskDetails.getReportcode().getDescription()));
                    }
                    break;
                case "address":
                    if(block.getCustomLayoutExternalCodeDoc() != null) {
                        Layout layout = jsfo.getAddress(taskDetails, block.getCustomLayoutExternalCodeDoc());
                        if(layout != null) {
                            blockContainer.addView(layout.inflate(context, blockContainer));
                        }
                    }
                    else {
                        Utils.Views.addBlock(getContext(), blockContainer, R.string.work_address,
                                Utils.join(" ", address.getExternalcode(), address.getName()),
                                Utils.join(" ", address.getStreet(), address.getNr(), address.getNraddition()),
                                Utils.join(" ", address.getZipcode(), address.getCity(), address.getDistrict()),
                                Utils.join(" ", address.getState(), address.getCountry().getName()));
                    }
                    break;
                // Unlike the work address, the default invoice block is skipped when there is no
                // invoice address, and a missing country becomes an empty string.
                case "invoice":
                    if(block.getCustomLayoutExternalCodeDoc() != null) {
                        Layout layout = jsfo.getInvoice(taskDetails, block.getCustomLayoutExternalCodeDoc());
                        if(layout != null) {
                            blockContainer.addView(layout.inflate(context, blockContainer));
                        }
                    }
                    else if(invoiceAddress != null) {
                        Utils.Views.addBlock(getContext(), blockContainer, R.string.invoice_address,
                                Utils.join(" ", invoiceAddress.getExternalcode(), invoiceAddress.getName()),
                                Utils.join(" ", invoiceAddress.getStreet(), invoiceAddress.getNr(), invoiceAddress.getNraddition()),
                                Utils.join(" ", invoiceAddress.getZipcode(), invoiceAddress.getCity(), invoiceAddress.getDistrict()),
                                Utils.join(" ", invoiceAddress.getState(), (invoiceAddress.getCountry() != null) ? invoiceAddress.getCountry().getName() : ""));
                    }
                    break;
                case "description":
                    if(block.getCustomLayoutExternalCodeDoc() != null) {
                        Layout layout = jsfo.getTaskDescription(taskDetails, block.getCustomLayoutExternalCodeDoc());
                        if(layout != null) {
                            blockContainer.addView(layout.inflate(context, blockContainer));
                        }
                    }
                    else {
                        Utils.Views.addBlock(getContext(), blockContainer, R.string.description,
                                taskDetails.getDescription1(), taskDetails.getDescription2());
                    }
                    break;
                case "installations":
                    if(block.getCustomLayoutExternalCodeDoc() != null) {
                        Layout layout = jsfo.getInstallations(taskDetails, block.getCustomLayoutExternalCodeDoc());
                        if (layout != null) {
                            blockContainer.addView(layout.inflate(context, blockContainer));
                        }
                    }
                    else {
                        List<Installation> installations = customerDetails.getInstallations();
                        if (!installations.isEmpty()) {
                            TableLayout installationTable = Utils.Views.addTable(getActivity(), blockContainer, R.string.installations);
                            // Sorts the returned installation list in place by its natural
                            // ordering before rows are added.
                            Collections.sort(installations);
                            for (Installation installation : installations) {
                                installationTable.addView(installation.getTableRow(getActivity()));
                            }
                        }
                    }
                    break;
                case "solutions":
                    List solutions = mTask.getSolutions();
                    if(block.getCustomLayoutExternalCodeDoc() != null) {
                        Layout layout = jsfo.getSolutions(solutions, block.getCustomLayoutExternalCodeDoc());
                        if(layout != null) {
                            blockContainer.addView(layout.inflate(context, blockContainer));
                        }
                    }
                    else {
                        if (!solutions.isEmpty()) {
                            addItemsToTable(Utils.Views.addTable(getActivity(), blockContainer, R.string.solutions), solutions, block);
                        }
                    }
                    break;
                case "hours":
                    // Hours are sorted before the branch, so a custom layout receives them in the
                    // same order as the default table.
                    List<? extends HourRegistration> hours = mTask.getHours();
                    Collections.sort(hours);
                    if(block.getCustomLayoutExternalCodeDoc() != null) {
                        Layout layout = jsfo.getHours(hours, block.getCustomLayoutExternalCodeDoc());
                        if(layout != null) {
                            blockContainer.addView(layout.inflate(context, blockContainer));
                        }
                    }
                    else {
                        if (!hours.isEmpty()) {
                            TableLayout hourTable = Utils.Views.addTable(getActivity(), blockContainer, R.string.hours_and_activities);
                            for (HourRegistration hour : hours) {
                                // The block must be a BlockHours instance or the cast throws; an
                                // hour with no activity code is checked with a null internal code.
                                if (!hour._deleted && ((BlockHours) block).isActivityIncluded(hour.activitycode != null ? hour.activitycode.internalcode : null))
                                    hourTable.addView(hour.getTableRow(getActivity(), block));
                            }
                            // The total reuses the row filter and also skips hours without an
                            // adjusted duration; for example, included hours with getTime values
                            // 30 and 45 give a sum of 75, which is then formatted by
                            // Duration.getDurationText.
                            if (((BlockHours) block).getHourTotalEnabled()) {
                                Duration sum = new Duration();
                                for (HourRegistration hour : hours) {
                                    if (!hour._deleted && hour.adjustedduration != null && ((BlockHours) block).isActivityIncluded(hour.activitycode != null ? hour.activitycode.internalcode : null))
                                        sum.setTime(sum.getTime() + hour.adjustedduration.getTime());
                                }
                                hourTable.addView(HourRegistration.getTotalRow(getActivity(), block, R.string.total_cost_hour, Duration.getDurationText(sum), null));
                            }
                        }
                    }
                    break;
                case "materials":
                    List<ArticleRegistration> materials = mTask.getMaterials();
                    // MaterialComparator fixes the row order for both the custom layout and the
                    // default table.
                    Collections.sort(materials, new MaterialComparator());

                    if(block.getCustomLayoutExternalCodeDoc() != null) {
                        Layout layout = jsfo.getMaterials(materials, block.getCustomLayoutExternalCodeDoc());
                        if(layout != null) {
                            blockContainer.addView(layout.inflate(context, blockContainer));
                        }
                    }
                    else {
                        if (!materials.isEmpty()) {
                            TableLayout materialTable = Utils.Views.addTable(getActivity(), blockContainer, R.string.used_materials);
                            for (ArticleRegistration material : materials) {
                                if (!material._deleted) {
                                    materialTable.addView(material.getTableRow(getContext(), block));
                                    // A material with comments gets a second row directly beneath
                                    // its own row.
                                    if (material.comments != null)
                                        materialTable.addView(material.getCommentsRow(getContext(), block));
                                }
                            }
                            // The cost total needs both the block option and the global price
                            // setting. It sums amount times price over the task's materials,
                            // counting a null price as zero; for example, 2 × 3.50 plus 1 with no
                            // price gives 7.00.
                            if (((BlockMaterials) block).getMaterialTotalEnabled() && NemoApplication.getSettings().showArticlePrices()) {
                                BigDecimal totalAmount = new BigDecimal(0);
                                for (ArticleRegistration articleRegistration : mTask.getMaterials()) {
                                    if (!articleRegistration.isDeleted())
                                        totalAmount = totalAmount.add(articleRegistration.amount.multiply(articleRegistration.article.price != null ? articleRegistration.article.price : new BigDecimal(0)));
                                }
                                materialTable.addView(ArticleRegistration.getTotalRow(getActivity(), R.string.total_cost_material, totalAmount));
                            }
                        }
                    }
                    break;
                case "historycomments":
                    // Comments use the same pattern as solutions: a raw list passed either to the
                    // JS helper or, in the default rendering, to addItemsToTable.
                    List comments = mTask.getComments();
                    if(block.getCustomLayoutExternalCodeDoc() != null) {
                        Layout layout = jsfo.getComments(comments, block.getCustomLayoutExternalCodeDoc());
                        if(layout != null) {
                            blockContainer.addView(layout.inflate(context, blockContainer));
                        }
                    }
                    else {
                        if (!comments.isEmpty()) {
                            addItemsToTable(Utils.Views.addTable(getActivity(), blockContainer, R.string.remarks), comments, block);
                        }
                    }
                    break;
                // Actions have no custom layout path; every action gets a header row with its bold
                // description and status, followed by its answer rows in the same table.
                case "actions":
                    List<MasActionType> actions = mTask.getActions();
                    if (!actions.isEmpty()) {
                        TableLayout actionTable = Utils.Views.addTable(getActivity(), blockContainer, R.string.actions);
                        for (MasActionType action : actions) {
                            ActionStateRegistration state = mTask.getActionState(action);

                            TableRow row = new TableRow(getActivity());
                            row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

                            // 15 dp converted to pixels, used as top and bottom padding on both
                            // cells of the header row.
                            int padding = (int) Utils.Views.getDpPixels(getContext(), 15);
                            TextView description = Utils.Views.addText(getContext(), row, action.actiondescription);
                            description.setTypeface(null, Typeface.BOLD);
                            description.setPadding(0, padding, 0, padding);

                            TextView status;
                            // Without a recorded state the action is shown with the translated
                            // "new" status.
                            if (state != null)
                                status = Utils.Views.addText(getContext(), row, state.code.getDescription());
                            else
                                status = Utils.Views.addText(getContext(), row, Translation.Translate(getContext(), R.string.status_new));

                            TypedValue textLabelValue = new TypedValue();
                            // Resolves the theme's textLabel attribute to a style resource; the
                            // one-argument setTextAppearance exists only from API 23, so older
                            // devices use the Context overload.
                            getContext().getTheme().resolveAttribute(R.attr.textLabel, textLabelValue, true);
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                                status.setTextAppearance(getContext(), textLabelValue.resourceId);
                            else
                                status.setTextAppearance(textLabelValue.resourceId);
                            status.setPadding(0, padding, 0, padding);

                            actionTable.addView(row);
                            addItemsToTable(actionTable, mTask.getActionAnswerRegistrations(action), block);
                        }
                    }
                    break;
                case "status":
                    // A finished state takes precedence, falling back to the current state; the
                    // code below requires that one of them exists.
                    DASStateRegistration state = mTask.finishedState();
                    if (state == null)
                        state = mTask.currentState();

                    // With empty first and last names the joined name is just " " (length 1), so
                    // the length check also catches that case and falls back to the external
                    // mobile user id.
                    String username = "";
                    if (state.user != null)
                        username = state.user.getFirstname() + " " + state.user.getLastname();
                    if (username.length() <= 1)
                        username = state.externalmobileuserid;

                    if(block.getCustomLayoutExternalCodeDoc() != null) {
                        Layout layout = jsfo.getStatus(state, username, block.getCustomLayoutExternalCodeDoc());
                        if(layout != null) {
                            blockContainer.addView(layout.inflate(context, blockContainer));
                        }
                    }
                    else {
                        // Default status block: the state description as title, then the
                        // translated "by" label lowercased with Locale.US, which keeps case
                        // mapping independent of the device locale, followed by the user and an
                        // optional reason.
                        Utils.Views.addBlock(getContext(), blockContainer, state.code.description,
                                Translation.Translate(getContext(), R.string.by).toLowerCase(Locale.US) + " " + username,
                                state.getReason() != null ? state.getReason().getDescription() : null);
                    }
                    break;
                // The block is only built when the task has ledo registrations at all; ledos are
                // sorted so that entries of one location are grouped together.
                case "ledos":
                    List<LedoRegistration> ledoRegistrations = mTask.getLedoRegistrations();
                    if (ledoRegistrations != null && !ledoRegistrations.isEmpty()) {
                        List<Ledo> ledos = mTask.getLedos();
                        Collections.sort(ledos);
                        TableLayout ledoTable = null;
                        // Holds the location of the last ledo that actually produced rows; it is
                        // not updated for ledos without registrations.
                        String lastLocationExternalcode = "";
                        for (Ledo ledo : ledos) {
                            // A new table starts whenever the location changes
                            if (ledoTable == null || !ledo.location.externalcode.equalsIgnoreCase(lastLocationExternalcode))
                                ledoTable = Utils.Views.addTable(getActivity(), blockContainer, Utils.join(" ", Translation.Translate(getContext(), R.string.ledoresolutions), ledo.location.toString()));

                            List<LedoRegistration> ledoRegistrationsForLedo = mTask.getLedoRegistrationsByLedo(ledo, true);
                            if (ledoRegistrationsForLedo != null && !ledoRegistrationsForLedo.isEmpty()) {
                                // The component header's true flag is passed for a ledo after the
                                // first one whose location differs from the last rendered
                                // location; otherwise false is passed.
                                if (ledos.indexOf(ledo) > 0 && !ledo.location.externalcode.equalsIgnoreCase(lastLocationExternalcode))
                                    ledoTable.addView(LedoRegistration.getTableHeader(getContext(), true, Translation.Translate(getContext(), R.string.component), ledo.component.toString()));
                                else
                                    ledoTable.addView(LedoRegistration.getTableHeader(getContext(), false, Translation.Translate(getContext(), R.string.component), ledo.component.toString()));
                                ledoTable.addView(LedoRegistration.getTableHeader(getContext(), false, Translation.Translate(getContext(), R.string.defect), ledo.defect.toString()));
                                // Component and defect header rows are followed by that ledo's
                                // non-deleted registrations.
                                addItemsToTable(ledoTable, ledoRegistrationsForLedo, block);
                                lastLocationExternalcode = ledo.location.externalcode;
                            }
                        }
                    }
                    break;
                case "forms":
                    List<FormsRegistration> forms = mTask.getFormRegistrations();
                    DmsDocument customLayout = block.getCustomLayoutExternalCodeDoc();
                    if(customLayout != null) {
                        // The custom form layout is built from all form registrations, with null
                        // as the first argument.
                        Layout layout = jsfo.getFormAnswers(null, forms, customLayout);
                        if(layout != null) {
                            blockContainer.addView(layout.inflate(context, blockContainer));
                        }
                    } else {
                        // Default forms rendering: one table per form titled with the form name,
                        // holding an Answers view that gets the shared image click listener.
                        for (FormsRegistration form : forms) {
                            TableLayout formTable = Utils.Views.addTable(getActivity(), blockContainer, form.name);
                            Answers ans = new Answers(getActivity(), formTable, form, onImageClick);
                            formTable.addView(ans);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Handles two kinds of clicked views: a bare ImageView whose tag is the image external code
     * string, or an image row tagged with its ImageRegistration, whose thumbnail is its first
     * ImageView child.
     */
    private final View.OnClickListener onImageClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final String externalcode;
            ImageView imageView;
            if (view instanceof ImageView) {
                externalcode = (String) view.getTag();
                imageView = (ImageView) view;
            }
            else {
                ImageRegistration image = (ImageRegistration) view.getTag();
                externalcode = image.externalcode;
                // getImageView can return null when the row has no direct ImageView child; that
                // value is passed to the zoom helper unchanged.
                imageView = getImageView((ViewGroup) view);
            }
            TouchImageView expandedImage = mOverView.findViewById(R.id.expanded_image);

            // Limits pinch zoom on the expanded image to four times.
            expandedImage.setMaxZoom(4f);
            final View thumbView = mOverView.findViewById(R.id.container);

            // The zoom animates from the thumbnail into expandedImage, with the container view as
            // the bounds reference; the image is identified by its external code.
            mImageZoom.zoomImageFromThumb(thumbView, imageView, expandedImage, externalcode);
        }
    };

    /**
     * Searches only the direct children and returns the first ImageView, not nested ones.
     */
    private ImageView getImageView(ViewGroup view) {
        int count = view.getChildCount();
        for (int i = 0; i < count; i++) {
            View childView = view.getChildAt(i);
            if (childView instanceof ImageView)
                return (ImageView) childView;
        }
        return null;
    }

    /**
     * Shared row builder for MASRegistration lists: rows are appended in list order and deleted
     * items are skipped, so an empty or fully deleted list adds nothing.
     */
    private <T extends MASRegistration> void addItemsToTable(ViewGroup table, List<T> items, Block block) {
        for(T item : items) {
            if(!item._deleted) {
                table.addView(item.getTableRow(getActivity(), block));
            }
        }
    }
    /**
     * Factory used to open the overview; a null task leaves the fragment without arguments, so
     * mTask stays null when the view is created.
     */
    public static BaseFragment newInstance(DASTask task) {
        BaseFragment fragment = new HistoryOverviewFragment();
        if(task != null) {
            Bundle arguments = new Bundle();
            arguments.putSerializable(HISTORYTASK, task);
            fragment.setArguments(arguments);
        }
        return fragment;
    }

}
