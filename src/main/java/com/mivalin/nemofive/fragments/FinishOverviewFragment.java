/*
 * Builds the read-only overview page shown when a task is finished, drawing one section per block
 * in the order the settings list them. updateOverview first picks the registrations to show: a
 * bundled task's registrations merged into one, the whole workorder's registrations when the
 * workorder switch is checked, or just the current task's. It then renders each block, either
 * through a custom script layout or through the default tables. Hours, materials and form totals
 * feed running price and VAT sums, and the totalprice block prints those sums. Thumbnails in form
 * answers and in the images block open a zoomed view through a shared click listener.
 */
package com.mivalin.nemofive.fragments;

import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.core.content.ContextCompat;

import businessobjects.Constants;
import businessobjects.DAS.DASRegistration;
import businessobjects.DAS.DASTask;
import businessobjects.DAS.WorkOrderTasks;
import businessobjects.DMS.DmsDocument;
import businessobjects.JSFunctionsFinishOverview;
import businessobjects.MAS.Address;
import businessobjects.MAS.CustomerDetails;
import businessobjects.MAS.Duration;
import businessobjects.MAS.FormRoot;
import businessobjects.MAS.Installation;
import businessobjects.MAS.Ledo;
import businessobjects.MAS.MasActionType;
import businessobjects.MAS.RegisteredAnswer;
import businessobjects.MAS.Registration;
import businessobjects.MAS.TaskDetails;
import businessobjects.MDS.Labourcode;
import businessobjects.MDS.Settings.Block;
import businessobjects.MDS.Settings.BlockForms;
import businessobjects.MDS.Settings.BlockHours;
import businessobjects.MDS.Settings.BlockMaterials;
import businessobjects.MDS.Settings.Layout;
import businessobjects.MDS.Translation;
import businessobjects.Preferences;
import businessobjects.Registration.ActionAnswerRegistration;
import businessobjects.Registration.ActionStateRegistration;
import businessobjects.Registration.ArticleRegistration;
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
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import transformers.ImageZoom;

import views.TouchImageView;

/**
 * Relies on mTask, mStateFinished, mTitle and onNextClick from FinishFragmentBase. The views this
 * class builds live inside mTaskSwitcher, so updateOverview may only run between onCreateView and
 * onDestroyView.
 */
public class FinishOverviewFragment extends FinishFragmentBase {
    /**
     * Any toggle of the workorder switch redraws the whole overview, because updateOverview reads
     * isChecked() to choose between task-only and workorder-wide registrations.
     */
    private final CompoundButton.OnCheckedChangeListener onWorkorderTaskSwitch = (v, isChecked) -> {
        updateOverview();
    };
    /**
     * Built in onCreateView with the platform's short animation time, so the zoom animation
     * matches other short system animations.
     */
    private ImageZoom mImageZoom;
    private ViewSwitcher mTaskSwitcher;
    /**
     * Created only when the workorder overview setting is on and the task is not bundled, which is
     * the only case in which updateOverview reads its task list.
     */
    private WorkOrderTasks mWorkOrderTasks;
    private Switch mSwitchWorkorderTask;
    /**
     * Shared by the forms and images blocks. An ImageView source carries the image external code
     * as a String tag. A table row source carries its ImageRegistration as tag and supplies the
     * first ImageView among its direct children. The image then zooms from that thumbnail into the
     * expanded view inside the switcher layout.
     */
    private final View.OnClickListener onImageClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String externalcode= null;
            ImageView view = null;
            if (v instanceof ImageView) {
                // Form answer thumbnails built by Answers arrive here as bare ImageViews whose tag
                // is the external code string.
                externalcode = (String)v.getTag();
                view = (ImageView)v;
            }
            else {
                // Rows from the images block are tagged with their ImageRegistration in
                // updateOverview, and this branch depends on that tag.
                externalcode = ((ImageRegistration)v.getTag()).externalcode;
                view = getImageView((ViewGroup)v);
            }
            TouchImageView expandedImageView = mTaskSwitcher.findViewById(R.id.expanded_image);
            // Caps pinch zoom at four times the fitted size.
            expandedImageView.setMaxZoom(4f);
            final View containerView = mTaskSwitcher.findViewById(R.id.container);
            mImageZoom.zoomImageFromThumb(containerView, view, expandedImageView, externalcode);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Names this screen's interaction in New Relic monitoring so its traces can be told apart
        // from other fragments.
        NewRelic.setInteractionName("FinishOverviewFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        postCreateView();

        // mTitle is read by the base class and its host, so it is set before anything else in the
        // view is built.
        mTitle = Translation.Translate(inflater.getContext(), R.string.overview);

        // Inflated with attachToRoot false because the fragment framework attaches the returned
        // view itself.
        mTaskSwitcher = (ViewSwitcher) inflater.inflate(R.layout.finishoverview, container, false);

        mSwitchWorkorderTask = mTaskSwitcher.findViewById(R.id.switch_task_workorder);
        mImageZoom = new ImageZoom(getResources()
                .getInteger(android.R.integer.config_shortAnimTime));

        // Hidden by default. It becomes visible only when both the workorder overview setting and
        // the separate switch setting are on, so in every other case isChecked() is never changed
        // by the user.
        mSwitchWorkorderTask.setVisibility(View.GONE);
        // When there is no task or the task is already finished, nothing is drawn and no next
        // button is wired, so an empty layout is returned.
        if (mTask != null && !mTask.isTaskFinished()) {
            // If overview block is setup to show workorder data
            if (NemoApplication.getSettings().showFinishOverviewWorkorder() && !mTask.isBundledTask()) {
                // Loads every task of the same workorder by workorder id. updateOverview later
                // merges their registrations when the switch is checked.
                mWorkOrderTasks = new WorkOrderTasks(mTask.workorderid);

                // Change overview when checked
                if (NemoApplication.getSettings().showFinishOverviewWorkorderSwitch()) {
                    // The listener is attached before the first updateOverview call, so the first
                    // draw and every later toggle use the same path.
                    mSwitchWorkorderTask.setOnCheckedChangeListener(onWorkorderTaskSwitch);
                    mSwitchWorkorderTask.setVisibility(View.VISIBLE);
                }
            }

            // The first draw happens here. The switch starts unchecked from the user's side, so
            // the first draw shows the task alone unless the task is bundled.
            updateOverview();

            // The next button continues to whatever onNextClick in the base class does, and only
            // tasks that are not yet finished get it.
            setNextButton(mTaskSwitcher.findViewById(R.id.nextButton), onNextClick);
        }

        return mTaskSwitcher;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Released so the destroyed view hierarchy is not held. Anything that calls updateOverview
        // after this would dereference these nulls.
        mTaskSwitcher = null;
        mSwitchWorkorderTask = null;
    }

    /**
     * Clears the overview container and rebuilds it from scratch on every call, so repeated
     * toggles never duplicate sections. Registration selection runs first, then the blocks render
     * in settings order. Running totals start at zero on each call.
     */
    private void updateOverview() {
        List<Block> blocks = NemoApplication.getSettings().getFinishOverviewBlocks();
        BigDecimal totalVat= null;
        // totalPriceIncl adds up the amounts that include VAT from the forms, hours and materials
        // blocks, and totalVat adds up only their VAT parts. Example: hours of 100.00 at 21
        // percent give 121.00 and 21.00; materials of 50.00 without VAT add 50.00; the totalprice
        // block then shows exclusive 150.00, VAT 21.00 and total 171.00.
        BigDecimal totalPriceIncl= null; // totalprice = totalpriceExcl + totalVat

        totalPriceIncl = new BigDecimal(0);
        totalVat = new BigDecimal(0);

        ViewGroup root = mTaskSwitcher.findViewById(R.id.finish_overview);
        JSFunctionsFinishOverview jsFunctionsFinishOverview= new JSFunctionsFinishOverview();
        // Task and customer details are fetched once and shared by every block. The invoice
        // address is null-checked in the invoice block, but the work address is not.
        TaskDetails taskDetails= mTask.getDetails();
        CustomerDetails customerDetails= mTask.getCustomerDetails();
        Address workAddress= customerDetails.getAddress();
        Address invoiceAddress= customerDetails.getInvoice().getAddress();
        Registration registration = null;

        // Show bundled task registrations
        if (mTask.isBundledTask()) {
            // Bundled tasks take precedence over the workorder switch. The first registration
            // becomes the base and every other one is concatenated into that same object.
            List<Registration> registrations = NemoApplication.dbHelper.getBundledTaskRegistrations(mTask.getDetails().bundlecode);
            if (!registrations.isEmpty()) {
                registration = registrations.get(0);
                // Removed from the list so the base is not concatenated into itself in the loop
                // below.
                registrations.remove(0);
            }

            for (Registration childRegistration : registrations) {
                registration.concat(childRegistration);
            }
        }
        // Show registrations of all synched and linked tasks to the same workorder
        else if (NemoApplication.getSettings().showFinishOverviewWorkorder() &&
                mSwitchWorkorderTask.isChecked()) {

            List<DASTask> allTasks = mWorkOrderTasks.workOrderTasks;
            // A fresh Registration is used here, so concatenating the workorder tasks never
            // changes the current task's own registration object.
            registration = new Registration();
            registration.concat(mTask.getRegistrations());  // Add current task first
            // Concatenate all workorder tasks to the current task and show done stuff in overview
            if (allTasks != null) {
                for (DASTask task : allTasks) {
                    // Skips null tasks and tasks whose registration list is null, so a partly
                    // loaded workorder still renders.
                    if (task!=null && task.registrations != null) {
                        for (DASRegistration childRegistration :task.registrations) {
                            registration.concat(childRegistration);
                        }
                    }
                }
            }

        } else {
            // The task's own registration object is used directly. The blocks below only read it,
            // through filtered copies and getters.
            registration = mTask.getRegistrations();
        }

        root.removeAllViews();

        // Block order decides both the screen order and the totals: totalprice sums only the
        // hours, materials and form totals of blocks placed before it. Block names with no
        // matching case are silently skipped.
        for(Block block : blocks) {
            switch (block.getName()) {
                case "description":
                    // A block with a custom layout document is rendered by the script helper. If
                    // the helper returns null the section is left out entirely instead of falling
                    // back to the default lines.
                    if (block.getCustomLayoutExternalCodeDoc() != null) {
                        Layout descriptionOverview = jsFunctionsFinishOverview.getTaskDescription(taskDetails, block.getCustomLayoutExternalCodeDoc());
                        if (descriptionOverview != null) {
                            root.addView(descriptionOverview.inflate(getContext(), root));
                        }
                    } else
                        Utils.Views.addBlock(getContext(), root, R.string.description,
                                taskDetails.getDescription1(),
                                taskDetails.getDescription2());
                    break;
                case "task":
                    Layout taskOverview;
                    // The custom layout is used only when the block's condition holds for this
                    // task; otherwise one of the default task layouts below is drawn.
                    if (block.getCustomLayoutExternalCodeDoc() != null && block.meetsCustomLayoutCondition(mTask)) {
                        String username = "";
                        // With driver logon enabled, the stored driver name is used; otherwise the
                        // name is built as first name plus a space plus last name.
                        if (NemoApplication.getSettings().driverLogon())
                            username =  Preferences.getString("drivername", "");
                        else {
                            String firstname = (Utils.firstname != null) ? Utils.firstname + " " : "";
                            username = firstname + ((Utils.lastname != null) ? Utils.lastname : "");
                        }

                        // A length of 1 or less means no real name was built. Example: a first
                        // name of "" and a null last name give " ", length 1, so the login
                        // username is used instead.
                        if (username.length() <= 1) {
                            username = Utils.username;
                        }

                        // The custom task layout also receives the block's extra data and the
                        // current translation language, so the script can format text for that
                        // language.
                        taskOverview = jsFunctionsFinishOverview.getTask(mTask, username, block.customlayoutextradata, NemoApplication.getTranslations().language, block.getCustomLayoutExternalCodeDoc());
                        if (taskOverview != null) {
                            root.addView(taskOverview.inflate(getContext(), root));
                        }
                    } else if (mTask.isBundledTask()) {
                        String bundlecode= mTask.getDetails().bundlecode;
                        // A bundled task has no single task or workorder id to show, so only its
                        // bundle code is printed.
                        Utils.Views.addBlock(getContext(), root, R.string.task,
                                bundlecode);
                    } else {
                        // Three lines: "taskid - workorderid", then the visit type code and
                        // description, then the report code code and description.
                        Utils.Views.addBlock(getContext(), root, R.string.task,
                                Utils.join(" - ", mTask.getTaskid(), mTask.getWorkorderid()),
                                Utils.join(" ", taskDetails.getVisittype().externalcode,taskDetails.getVisittype().getDescription()),
                                Utils.join(" ", taskDetails.getReportcode().externalcode,taskDetails.getReportcode().getDescription()));
                    }
                    break;
                case "address":
                    Layout customOverview;
                    if (block.getCustomLayoutExternalCodeDoc() != null) {
                        customOverview = jsFunctionsFinishOverview.getAddress(taskDetails, block.getCustomLayoutExternalCodeDoc());
                        if (customOverview != null) {
                            root.addView(customOverview.inflate(getContext(), root));
                        }
                    } else
                        Utils.Views.addBlock(getContext(), root, R.string.work_address,
                                Utils.join(" ", workAddress.getExternalcode(), workAddress.getName()),
                                Utils.join(" ", workAddress.getStreet(),workAddress.getNr(),workAddress.getNraddition()),
                                Utils.join(" ", workAddress.getZipcode(),workAddress.getCity(), workAddress.getDistrict()),
                                Utils.join(" ", workAddress.getState(),workAddress.getCountry().getName())
                        );
                    break;
                case "totalprice":
                    // totalprice = totalpriceExcl + totalVat
                    DecimalFormat df= new DecimalFormat("0.00");
                    TypedValue typedValue = new TypedValue();
                    TableLayout table = Utils.Views.addTable(getActivity(), root, null);
                    // 15dp serves as both the table's top spacing and the gap before each amount,
                    // and 2dp is the thickness of the rule line; both are converted to pixels for
                    // this screen density.
                    int dpTopPadding = (int) Utils.Views.getDpPixels(getContext(), 15);
                    int dpWeightHeight = (int) Utils.Views.getDpPixels(getContext(), 2);
                    table.setPadding(0, dpTopPadding, 0, 0);
                    TableRow tableRow = new TableRow(getContext());
                    tableRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                    // An empty cell with weight 1 and zero width takes all spare width, pushing
                    // the two coloured 2dp cells to the right edge as a rule above the totals.
                    Utils.Views.addText(getContext(), tableRow, "").setLayoutParams(new TableRow.LayoutParams(0, dpWeightHeight, 1));
                    TextView tv = Utils.Views.addText(getContext(), tableRow, "");
                    tv.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, dpWeightHeight));
                    tv.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.text_color));
                    tv = Utils.Views.addText(getContext(), tableRow, "");
                    tv.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, dpWeightHeight));
                    tv.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.text_color));
                    table.addView(tableRow);

                    // If totalVat is greater than 0 show taxes
                    if (totalVat.compareTo(new BigDecimal(0)) > 0) {
                        tableRow = new TableRow(getContext());
                        tableRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                        Utils.Views.addText(getContext(), tableRow, "").setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1));
                        Utils.Views.addText(getContext(), tableRow, Translation.Translate(getContext(), R.string.exclusive));
                        Utils.Views.addText(getContext(), tableRow,  df.format(totalPriceIncl.subtract(totalVat))).setPadding(dpTopPadding, 0, 0, 0);
                        table.addView(tableRow);

                        tableRow = new TableRow(getContext());
                        tableRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                        Utils.Views.addText(getContext(), tableRow, "").setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1));
                        Utils.Views.addText(getContext(), tableRow, Translation.Translate(getContext(), R.string.vat));
                        Utils.Views.addText(getContext(), tableRow, df.format(totalVat)).setPadding(dpTopPadding, 0, 0, 0);
                        table.addView(tableRow);
                    }

                    tableRow = new TableRow(getContext());
                    // Resolves the theme's textLabel attribute to a style resource, so the total
                    // label follows the active theme.
                    getContext().getTheme().resolveAttribute(R.attr.textLabel, typedValue, true);

                    tableRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                    Utils.Views.addText(getContext(), tableRow, "").setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1));
                    TextView titleview= Utils.Views.addText(getContext(), tableRow, Translation.Translate(getContext(), R.string.total_cost) );
                    // Before API 23 only the Context overload of setTextAppearance exists.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                        titleview.setTextAppearance(getContext(), typedValue.resourceId);
                    else
                        titleview.setTextAppearance(typedValue.resourceId);

                    Utils.Views.addText(getContext(), tableRow, df.format(totalPriceIncl)).setPadding(dpTopPadding, 0, 0, 0);
                    table.addView(tableRow);
                    break;
                case "invoice":
                    if (block.getCustomLayoutExternalCodeDoc() != null) {
                        customOverview = jsFunctionsFinishOverview.getInvoice(taskDetails, block.getCustomLayoutExternalCodeDoc());
                        if (customOverview != null) {
                            root.addView(customOverview.inflate(getContext(), root));
                        }
                    } else {
                        // Without an invoice address, the default layout draws no invoice section.
                        // The country is null-checked here, unlike in the work address block.
                        if (invoiceAddress != null)
                            Utils.Views.addBlock(getActivity(), root, R.string.invoice_address,
                                    Utils.join(" ", invoiceAddress.getExternalcode(), invoiceAddress.getName()),
                                    Utils.join(" ", invoiceAddress.getStreet(),invoiceAddress.getNr(),invoiceAddress.getNraddition()),
                                    Utils.join(" ", invoiceAddress.getZipcode(),invoiceAddress.getCity(), invoiceAddress.getDistrict()),
                                    Utils.join(" ", invoiceAddress.getState(),(invoiceAddress.getCountry() != null) ? invoiceAddress.getCountry().getName(): ""));
                    }
                    break;
                case "status":
                    // Same name rule as the task block but without the driver name: a result of at
                    // most one character falls back to the login username.
                    String username = ((Utils.firstname!=null)? Utils.firstname + " " : "") + ((Utils.lastname!=null)? Utils.lastname : "");
                    if (username.length() <= 1) {
                        username = Utils.username;
                    }

                    if (block.getCustomLayoutExternalCodeDoc() != null) {
                        customOverview = jsFunctionsFinishOverview.getStatus(mStateFinished, username, block.getCustomLayoutExternalCodeDoc());
                        if (customOverview != null) {
                            root.addView(customOverview.inflate(getContext(), root));
                        }
                    } else
                        Utils.Views.addBlock(getActivity(), root, mStateFinished.code.description,
                                Translation.Translate(getContext(), R.string.by).toLowerCase(Locale.US) +" "+ username,
                                (mStateFinished.getReason() != null) ? mStateFinished.getReason().getDescription() : null);
                    break;
                case "taskcopy":
                    // The block name is passed as the record kind, so taskcopy and reallocate read
                    // different entries for the same task.
                    final List<Date> taskCopyDates = NemoApplication.dbHelper.getTaskCopy(mTask._id, block.getName());
                    String taskcopy = "";
                    for (Date date : taskCopyDates) {
                        // Each copy date is formatted with date, time and year and appended with a
                        // comma separator.
                        taskcopy = Utils.join(", ", taskcopy, Constants.DATE_FORMAT_DATETIME_YEAR().format(date.getTime()));
                    }

                    Utils.Views.addBlock(getContext(), root, R.string.taskcopy, taskcopy);
                    break;
                case "reallocate":
                    final List<Date> reallocationDates = NemoApplication.dbHelper.getTaskCopy(mTask._id, block.getName());
                    // Only the first returned reallocation date is shown, and the section is
                    // skipped when there is none.
                    if (!reallocationDates.isEmpty())
                        Utils.Views.addBlock(getContext(), root, R.string.reallocated, Constants.DATE_FORMAT_DATETIME_YEAR().format(reallocationDates.get(0).getTime()));
                    break;
                case "forms":
                    // Deleted form registrations are filtered out before any rendering or totals.
                    List<FormsRegistration> formsRegistrations = Registration.filterDeleted(registration.getForms());

                    DmsDocument customLayout = block.getCustomLayoutExternalCodeDoc();
                    DmsDocument totalExternalCode = ((BlockForms)block).getTotalExternalcodeDoc();
                    List<FormRoot> formTree= null;
                    // FormTree is only needed for the formanswers block or total externalcode
                    if (customLayout != null || totalExternalCode != null) {
                        formTree = getFormList();
                    }

                    if (customLayout != null) {
                        Layout formOverview = jsFunctionsFinishOverview.getFormAnswers(formTree, formsRegistrations, customLayout);
                        if (formOverview != null) {
                            root.addView(formOverview.inflate(getContext(), root));
                        }
                    } else {
                        for(FormsRegistration formsReg : formsRegistrations) {
                            UUID mainFormId = formsReg.getMainFormId();
                            if (mainFormId != null) {
                                RegisteredAnswer mainAnswer = formsReg.getRegisteredAnswer(mainFormId, 1, null);
                                TableLayout tableForm;
                                // If the main form answer's component already carries the form's
                                // name, ignoring case, the table gets no title so the name is not
                                // shown twice.
                                if (mainAnswer != null && mainAnswer.component != null && mainAnswer.component.name != null && mainAnswer.component.name.equalsIgnoreCase(formsReg.name))
                                    tableForm = Utils.Views.addTable(getActivity(), root, null);
                                else
                                    tableForm = Utils.Views.addTable(getActivity(), root, formsReg.name);

                                // The Answers view receives onImageClick, so image answers inside
                                // a form open the same zoom view as the images block.
                                final Answers answers = new Answers(getActivity(), tableForm, formsReg, onImageClick);

                                tableForm.addView(answers);
                            }
                        }
                    }

                    if (totalExternalCode != null) {
                        // A form total is added to totalPriceIncl as is; it never contributes to
                        // totalVat.
                        BigDecimal totalValue = new JSFunctionsFinishOverview().getFormtotal(formTree, formsRegistrations, totalExternalCode);
                        if (totalValue!=null) {
                            TableLayout tableForm = Utils.Views.addTable(getActivity(), root, null);
                            tableForm.addView(FormsRegistration.getLineRow(getContext()));
                            tableForm.addView(FormsRegistration.getTotalRow(getActivity(), totalValue));
                            totalPriceIncl = totalPriceIncl.add(totalValue);
                        }
                    }
                    break;
                case "comments":
                    // Raw list type because addItemsToTable is generic and the comments getter's
                    // element type is not used here.
                    List commentsRegistrations = Registration.filterDeleted(registration.getComments());

                    if (block.getCustomLayoutExternalCodeDoc() != null) {
                        customOverview = jsFunctionsFinishOverview.getComments(commentsRegistrations, block.getCustomLayoutExternalCodeDoc());
                        if (customOverview != null) {
                            root.addView(customOverview.inflate(getContext(), root));
                        }
                    } else {
                        // With the default layout, an empty list draws no remarks table at all.
                        if (!commentsRegistrations.isEmpty()) {
                            TableLayout tableComments = Utils.Views.addTable(getActivity(), root, R.string.remarks);

                            addItemsToTable(tableComments, commentsRegistrations, block);
                        }
                    }
                    break;
                case "hours":
                    List<HourRegistration> hourRegistrations = Registration.filterDeleted(registration.getHours());
                    // Sorted by the registrations' natural order so hour rows and the custom
                    // layout see them in the same order.
                    Collections.sort(hourRegistrations);

                    if (block.getCustomLayoutExternalCodeDoc() != null) {
                        customOverview = jsFunctionsFinishOverview.getHours(hourRegistrations, block.getCustomLayoutExternalCodeDoc());
                        if (customOverview != null) {
                            root.addView(customOverview.inflate(getContext(), root));
                        }
                    } else {
                        if (!hourRegistrations.isEmpty()) {
                            TableLayout tableHours = Utils.Views.addTable(getActivity(), root, R.string.hours_and_activities);

                            for (HourRegistration hourReg : hourRegistrations) {
                                // A row is drawn only when the block includes this activity code,
                                // so hidden activities are left out of both the rows and the
                                // totals below.
                                if (!hourReg._deleted && ((BlockHours)block).isActivityIncluded(hourReg.activitycode.internalcode)) {
                                    tableHours.addView(hourReg.getTableRow(getActivity(), block));
                                }
                            }
                            if (((BlockHours)block).getHourTotalEnabled()) {
                                Duration totalHours = new Duration();
                                BigDecimal totalCostHour = new BigDecimal(0);

                                String vatHours= null;
                                // An empty VAT field setting means hours carry no VAT. Otherwise
                                // the field value is read from the registration and every
                                // non-digit is stripped, e.g. "21 %" becomes "21".
                                if (!NemoApplication.getSettings().vatHours().isEmpty()) {
                                    vatHours= registration.getFieldValue(NemoApplication.getSettings().vatHours(),"dd-MM HH:mm");
                                    vatHours= vatHours.replaceAll("[\\D]", "");
                                }

                                for (HourRegistration hourReg : hourRegistrations) {
                                    // Registrations without an adjusted duration add neither time
                                    // nor cost. Cost is added only when prices are enabled and a
                                    // labour code is set, priced by that labour code for the
                                    // adjusted duration.
                                    if (!hourReg._deleted && hourReg.adjustedduration != null && ((BlockHours)block).isActivityIncluded(hourReg.activitycode.internalcode)) {
                                        totalHours.setTime(totalHours.getTime() + hourReg.adjustedduration.getTime());
                                        if (((BlockHours)block).getPriceEnabled()&&hourReg.labourcode!=null)
                                            totalCostHour = totalCostHour.add(Labourcode.fromExternalcode(hourReg.labourcode.externalcode).getTotalPrice( hourReg.adjustedduration));
                                    }
                                }
                                tableHours = Utils.Views.addTable(getActivity(), root, null);
                                // The rule row above the totals is built with the computed hour
                                // cost.
                                View lineRow = HourRegistration.getLineRow(getActivity(), block, totalCostHour);
                                tableHours.addView(lineRow);
                                boolean isTotalPriceSet= false;
                                if (vatHours!=null && isNumber(vatHours)) {
                                    // VAT is rate times 0.01 times cost. Example: "21" and 100.00
                                    // give 0.21 times 100.00, which is 21.00, so the inclusive
                                    // total is 121.00.
                                    BigDecimal vat = new BigDecimal(vatHours).multiply(BigDecimal.valueOf(0.01)).multiply(totalCostHour);
                                    // A zero rate or zero cost gives zero VAT, and the plain total
                                    // row below is used instead.
                                    if (vat.compareTo(new BigDecimal(0)) > 0) {
                                        BigDecimal totalCostHourIncl = totalCostHour.add(vat);
                                        totalVat = totalVat.add(vat);
                                        isTotalPriceSet= true;
                                        tableHours.addView(ArticleRegistration.getTotalRow(getActivity(), R.string.exclusive, (totalCostHour)));
                                        tableHours.addView(ArticleRegistration.getTotalRow(getActivity(), R.string.vat, (vat)));
                                        tableHours.addView(HourRegistration.getTotalRow(getActivity(), block, R.string.total_cost_hour, Duration.getDurationText(totalHours), totalCostHourIncl));
                                        totalPriceIncl = totalPriceIncl.add(totalCostHourIncl);
                                    }
                                }
                                // Without VAT the exclusive hour cost is also the inclusive
                                // amount, so it goes straight into totalPriceIncl.
                                if (!isTotalPriceSet) {
                                    tableHours.addView(HourRegistration.getTotalRow(getActivity(), block, R.string.total_cost_hour, Duration.getDurationText(totalHours), totalCostHour));
                                    totalPriceIncl = totalPriceIncl.add(totalCostHour);
                                }
                            }
                        }
                    }
                    break;
                case "materials":
                    List<ArticleRegistration> materials = Registration.filterDeleted(registration.getMaterials());
                    // MaterialComparator fixes the row order for both the default table and the
                    // custom layout.
                    Collections.sort(materials, new MaterialComparator());

                    if (block.getCustomLayoutExternalCodeDoc() != null) {
                        customOverview = jsFunctionsFinishOverview.getMaterials(materials, block.getCustomLayoutExternalCodeDoc());
                        if (customOverview != null) {
                            root.addView(customOverview.inflate(getContext(), root));
                        }
                    } else {
                        if (!materials.isEmpty()) {
                            TableLayout tableMaterials = Utils.Views.addTable(getActivity(), root, R.string.used_materials);

                            for (ArticleRegistration material : materials) {
                                if (!material._deleted) {
                                    tableMaterials.addView(material.getTableRow(getContext(), block));
                                    // A material with comments gets an extra row right under its
                                    // own row.
                                    if (material.comments != null) {
                                        tableMaterials.addView(material.getCommentsRow(getContext(), block));
                                    }
                                }
                            }
                            // Material totals need both the block's total flag and the global
                            // article price setting; if either is off, no total rows are drawn and
                            // nothing is added to the running sums.
                            if (((BlockMaterials)block).getMaterialTotalEnabled() &&
                                    NemoApplication.getSettings().showArticlePrices()) {
                                BigDecimal totalCostMaterial = new BigDecimal(0);

                                String vatArticles= null;
                                if (!NemoApplication.getSettings().vatArticles().isEmpty()) {
                                    vatArticles= registration.getFieldValue(NemoApplication.getSettings().vatArticles(),"dd-MM HH:mm");
                                    // Same stripping as for hours: only digits remain before the
                                    // rate is checked by isNumber.
                                    vatArticles= vatArticles.replaceAll("[\\D]", "");
                                }
                                for (ArticleRegistration material : materials) {
                                    if (!material.isDeleted()){
                                        // A missing article price counts as zero. Example: amount
                                        // 2 at price 12.50 adds 25.00, while amount 3 without a
                                        // price adds nothing.
                                        BigDecimal price= (material.article.price != null) ? material.article.price : new BigDecimal(0);
                                        totalCostMaterial = totalCostMaterial.add(material.amount.multiply(price));
                                    }
                                }
                                tableMaterials = Utils.Views.addTable(getActivity(), root, null);
                                tableMaterials.addView(ArticleRegistration.getLineRow(getContext()));
                                boolean isTotalPriceSet= false;
                                if (vatArticles!=null && isNumber(vatArticles)) {
                                    // Same rule as hours: VAT is rate times 0.01 times cost, and
                                    // VAT is shown only when positive.
                                    BigDecimal vat = new BigDecimal(vatArticles).multiply(BigDecimal.valueOf(0.01)).multiply(totalCostMaterial);
                                    if (vat.compareTo(new BigDecimal(0)) > 0) {
                                        BigDecimal totalCostMaterialIncl = totalCostMaterial.add(vat);
                                        totalVat = totalVat.add(vat);
                                        isTotalPriceSet= true;
                                        tableMaterials.addView(ArticleRegistration.getTotalRow(getActivity(), R.string.exclusive, (totalCostMaterial)));
                                        tableMaterials.addView(ArticleRegistration.getTotalRow(getActivity(), R.string.vat, (vat)));
                                        tableMaterials.addView(ArticleRegistration.getTotalRow(getActivity(), R.string.total_cost_material, totalCostMaterialIncl));
                                        totalPriceIncl = totalPriceIncl.add(totalCostMaterialIncl);

                                    }
                                }
                                // With no positive VAT, the exclusive material cost is used as the
                                // inclusive total.
                                if (!isTotalPriceSet) {
                                    tableMaterials.addView(ArticleRegistration.getTotalRow(getActivity(), R.string.total_cost_material, totalCostMaterial));
                                    totalPriceIncl = totalPriceIncl.add(totalCostMaterial);
                                }
                            }
                        }
                    }
                    break;
                case "installations":
                    if (block.getCustomLayoutExternalCodeDoc() != null) {
                        customOverview = jsFunctionsFinishOverview.getInstallations(taskDetails, block.getCustomLayoutExternalCodeDoc());
                        if (customOverview != null) {
                            root.addView(customOverview.inflate(getContext(), root));
                        }
                    }
                    else {
                        List<Installation> allInstallations = null;
                        Installation child = null;
                        Installation parent = null;

                        // When the task names an installation that the customer has, the list
                        // narrows to one family. An installation with no parent is listed with its
                        // children; otherwise its parent is listed with all of that parent's
                        // children, which includes the task's own installation.
                        String installationExternalCode = mTask.getInstallationExternalCode();
                        // Create first all installations
                        if (installationExternalCode != null) {
                            child = customerDetails.getInstallationByExternalCode(installationExternalCode);
                            if (child != null) {
                                if (child.parent == null) {
                                    parent = child;
                                    allInstallations = customerDetails.getChildInstallations(child.externalcode);
                                } else {
                                    parent = customerDetails.getInstallationByExternalCode(child.parent);
                                    allInstallations = customerDetails.getChildInstallations(child.parent);
                                }

                                // The parent is appended after its children; the sort below fixes
                                // the final order.
                                if (parent != null) {
                                    allInstallations.add(parent);
                                }
                            }
                        }

                        // Use all installations if nothing is found
                        if (allInstallations == null) {
                            allInstallations = customerDetails.getInstallations();
                        }

                        if (!allInstallations.isEmpty()) {
                            TableLayout tableInstallations = Utils.Views.addTable(getActivity(), root, R.string.installations);

                            // Add all installations
                            Collections.sort(allInstallations);
                            for (Installation installation : allInstallations) {
                                tableInstallations.addView(installation.getTableRow(getActivity()));
                            }
                        }
                    }
                    break;
                case "ledos":
                    List<LedoRegistration> ledosRegistrations = Registration.filterDeleted(registration.getLedoSolutions());
                    // The merged registrations only decide whether the section appears; each
                    // ledo's rows below come from the current task's own registrations.
                    if (!ledosRegistrations.isEmpty()) {
                        List<Ledo> ledos = mTask.getLedos();
                        Collections.sort(ledos);
                        TableLayout tableLedo = null;
                        String previousLocationExternalCode = "";
                        for (Ledo ledo: ledos) {
                            final List<LedoRegistration> ledoRegistrations = mTask.getRegistrations().getLedoRegistrationsByLedo(ledo, true);
                            if (ledoRegistrations != null && !ledoRegistrations.isEmpty()) {
                                // A new titled table starts for the first ledo with registrations
                                // and whenever the location code changes from the previous listed
                                // ledo, ignoring case.
                                if (tableLedo == null || !ledo.location.externalcode.equalsIgnoreCase(previousLocationExternalCode))
                                    tableLedo = Utils.Views.addTable(getActivity(), root, Utils.join(" ", Translation.Translate(getContext(), R.string.ledoresolutions), ledo.location.toString()));

                                // The component header gets true only when a location change
                                // happens after the first ledo in the sorted list; otherwise it
                                // gets false.
                                if (ledos.indexOf(ledo) > 0 && !ledo.location.externalcode.equalsIgnoreCase(previousLocationExternalCode))
                                    tableLedo.addView(LedoRegistration.getTableHeader(getContext(), true, Translation.Translate(getContext(), R.string.component), ledo.component.toString()));
                                else
                                    tableLedo.addView(LedoRegistration.getTableHeader(getContext(), false, Translation.Translate(getContext(), R.string.component), ledo.component.toString()));

                                tableLedo.addView(LedoRegistration.getTableHeader(getContext(), false, Translation.Translate(getContext(), R.string.defect), ledo.defect.toString()));
                                addItemsToTable(tableLedo, ledoRegistrations, block);
                                // Updated only for ledos that drew rows, so ledos without
                                // registrations do not affect table grouping.
                                previousLocationExternalCode = ledo.location.externalcode;
                            }
                        }
                    }
                    break;
                case "solutions":
                    List solutionsRegistration = Registration.filterDeleted(registration.getSolutions());
                    if (block.getCustomLayoutExternalCodeDoc() != null) {
                        customOverview = jsFunctionsFinishOverview.getSolutions(solutionsRegistration, block.getCustomLayoutExternalCodeDoc());
                        if (customOverview != null) {
                            root.addView(customOverview.inflate(getContext(), root));
                        }
                    } else {
                        if (!solutionsRegistration.isEmpty()) {
                            TableLayout tableLayout = Utils.Views.addTable(getActivity(), root, R.string.solutions);
                            addItemsToTable(tableLayout, solutionsRegistration, block);
                        }
                    }
                    break;
                case "costschargedto":
                    // A single deleted or missing costs-charged-to registration draws nothing.
                    // Otherwise it is wrapped in a one-item list so addItemsToTable can render it.
                    if (registration.costschargedto != null && !registration.costschargedto.isDeleted()) {
                        List costsChargedToRegistration = new ArrayList<>();
                        costsChargedToRegistration.add(registration.costschargedto);
                        addItemsToTable(Utils.Views.addTable(getActivity(), root, R.string.costschargedto), costsChargedToRegistration, block);
                    }
                    break;
                case "cause":
                    // Handled like costs charged to: only a present, non-deleted cause gets a
                    // table.
                    if (registration.cause != null && !registration.cause.isDeleted()) {
                        List causeRegistration = new ArrayList<>();
                        causeRegistration.add(registration.cause);
                        addItemsToTable(Utils.Views.addTable(getActivity(), root, R.string.cause), causeRegistration, block);
                    }
                    break;
                case "images":
                    final List<ImageRegistration> images = Registration.filterDeleted(registration.getImages());

                    if (!images.isEmpty()) {
                        TableLayout tableImages = Utils.Views.addTable(getActivity(), root, R.string.images);

                        for (ImageRegistration image : images) {
                            if (!image._deleted) {
                                View imageRow=  image.getTableRow(getActivity(), true, block);
                                // The row carries its ImageRegistration as tag, which onImageClick
                                // reads for the external code when the click comes from a row
                                // instead of a bare ImageView.
                                imageRow.setOnClickListener(onImageClick);
                                imageRow.setTag(image);
                                tableImages.addView(imageRow);
                            }
                        }
                    }

                    break;
                case "actions":
                    // Actions always come from the current task, even when workorder or bundle
                    // registrations are merged above.
                    if (!mTask.getActions().isEmpty()) {
                        TableLayout tableActions = Utils.Views.addTable(getContext(), root, R.string.actions);

                        for (MasActionType action : mTask.getActions()) {
                            ActionStateRegistration defaultState = mTask.getActionState(action);
                            TableRow tr = new TableRow(getContext());
                            tr.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
                            int padding = (int) Utils.Views.getDpPixels(getActivity(), 15);
                            // In answered mode each action gets a bold title row, then an
                            // "answered" group and an "unanswered" group, and each group appears
                            // only if it has entries.
                            if (NemoApplication.getSettings().showActionsByAnswered()) {
                                Utils.Views.addText(getActivity(), tr, action.actiondescription) .setTypeface(null, Typeface.BOLD);
                                tableActions.addView(tr);
                                tableActions.setPadding(0,padding, 0, 0);
                                if (!mTask.getAnsweredActionAnswerRegistrations(action).isEmpty()) {
                                    tr = new TableRow(getActivity());
                                    Utils.Views.addText(getActivity(), tr, Translation.Translate(getContext(), R.string.action_answered));
                                    tableActions.addView(tr);
                                    for (ActionAnswerRegistration actionAnswer : mTask.getAnsweredActionAnswerRegistrations(action)) {
                                        tableActions.addView(actionAnswer.getDescriptionTableRow(getContext(), block));
                                    }
                                }

                                if (!mTask.getUnAnsweredActionAnswerRegistrations(action).isEmpty()) {
                                    tr = new TableRow(getActivity());
                                    Utils.Views.addText(getActivity(), tr, Translation.Translate(getContext(), R.string.action_unanswered));
                                    tr.setPadding(0,padding, 0, 0);
                                    tableActions.addView(tr);
                                    for (ActionAnswerRegistration actionAnswer : mTask.getUnAnsweredActionAnswerRegistrations(action)) {
                                        tableActions.addView(actionAnswer.getDescriptionTableRow(getContext(), block));
                                    }
                                }
                            } else {
                                // In the default mode one row pairs the bold action description
                                // with its current state, or a "new" label when the task has no
                                // state for it, and all answer rows follow.
                                TextView textView= Utils.Views.addText(getActivity(), tr, action.actiondescription);
                                textView.setTypeface(null, Typeface.BOLD);
                                textView.setPadding(0, padding, 0, padding);

                                if (defaultState != null) {
                                    textView = Utils.Views.addText(getActivity(), tr, defaultState.code.getDescription());
                                }
                                else {
                                    textView = Utils.Views.addText(getActivity(), tr, Translation.Translate(getContext(), R.string.status_new));
                                }
                                TypedValue labelValue = new TypedValue();
                                // Resolved per action with the same textLabel theme attribute as
                                // the total cost label.
                                getContext().getTheme().resolveAttribute(R.attr.textLabel, labelValue, true);
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                                    textView.setTextAppearance(getActivity(), labelValue.resourceId);
                                else
                                    textView.setTextAppearance(labelValue.resourceId);

                                textView.setPadding(0, padding, 0, padding);

                                tableActions.addView(tr);
                                addItemsToTable(tableActions, mTask.getActionAnswerRegistrations(action), block);
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Accepts an optional sign, optional digits, an optional single dot and at least one digit:
     * "21" and "-1.5" pass, while "5." and "" fail. An empty string left after stripping
     * non-digits therefore means no VAT.
     */
    private boolean isNumber(String value) {
        return value.matches("[-+]?[0-9]*\\.?[0-9]+");
    }

    /**
     * Skips deleted items even when the caller has already filtered them. Each remaining item
     * builds its own row from the block settings.
     */
    private <T extends MASRegistration> void addItemsToTable(ViewGroup tableItems, List<T> items, Block block) {
        for (T item : items) {
            if (!item._deleted) {
                tableItems.addView(item.getTableRow(getContext(), block));
            }
        }
    }

    /**
     * Returns the task's forms followed by every stored form whose type matches the task's class.
     * It appends to the list returned by getForms. The result is null only when there is no task,
     * and it holds only the task's forms when the task class maps to no form type.
     */
    private List<FormRoot> getFormList() {
        List<FormRoot> formTree = null;
        if (mTask != null) {
            formTree = mTask.getForms();
            String filter = FormRoot.taskTypeToFormType(mTask.getTaskClass());
            if (filter != null) {
                Cursor mCursor = NemoApplication.dbHelper.fetchAllForms(filter);

                if (mCursor != null) {
                    // The finally block closes the cursor even if building a form fails.
                    try {
                        if (mCursor.moveToFirst()) {
                            while (!mCursor.isAfterLast()) {
                                FormRoot form = NemoApplication.dbHelper.getMASObjectFromCursor(mCursor, FormRoot.class);
                                formTree.add(form);
                                mCursor.moveToNext();
                            }
                        }
                    } finally {
                        mCursor.close();
                    }
                }
            }
        }
        return formTree;
    }
    /**
     * Searches only the row's direct children and returns the first ImageView, or null when none
     * is found.
     */
    private ImageView getImageView(ViewGroup tableRow) {
        for (int i = 0, count = tableRow.getChildCount(); i < count; i++) {
            View view= tableRow.getChildAt(i);
            if (view instanceof ImageView) {
                return (ImageView)view;
            }
        }
        return null;
    }
    /**
     * Factory that sets the bundle as fragment arguments, which the framework keeps when it
     * recreates the fragment.
     */
    public static BaseFragment newInstance(Bundle bundle) {
        BaseFragment f = new FinishOverviewFragment();
        f.setArguments(bundle);

        return f;
    }
}
