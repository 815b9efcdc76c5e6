/*
 * Drives the app's registration screens end to end under Robolectric against a stubbed server,
 * whose MAS and MDS collections each test edits before it starts the activity. Each test builds a
 * task or master data as JSON, puts it on the stub, signs in through startWithTiles or
 * startSignedIn, and works the screens by clicking views and filling fields. After every click the
 * main looper is run dry with idle, so fragment changes and dialogs are in place for the next
 * step. Results are checked on screen and then on the stub, after syncUntil has run the app's sync
 * until the expected registrations arrived. The reflection and proxy helpers hand the scan screen
 * the inputs a camera and detector would produce.
 */
package com.mivalin.nemofive;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import adapters.LedoDetailsAdapter;

import businessobjects.BarcodeAnalyzer;
import businessobjects.DMS.DmsDocument;
import businessobjects.MDS.TaskTypeResolution;
import businessobjects.MDS.Translation;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource;
import com.mivalin.nemofive.fragments.ActionGroupListFragment;
import com.mivalin.nemofive.fragments.ActionListFragment;
import com.mivalin.nemofive.fragments.ArticleListFragment;
import com.mivalin.nemofive.fragments.BarcodeScanFragment;
import com.mivalin.nemofive.fragments.FormEditFragment;
import com.mivalin.nemofive.fragments.ImagePagerFragment;
import com.mivalin.nemofive.fragments.MaterialEditFragment;
import com.mivalin.nemofive.tiles.ActionsTileView;
import com.mivalin.nemofive.tiles.DeliveriesTileView;
import com.mivalin.nemofive.tiles.FormTaskTileView;
import com.mivalin.nemofive.tiles.LedoTileView;
import com.mivalin.nemofive.tiles.MaterialTileView;
import com.mivalin.nemofive.tiles.OrderTaskTileView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import views.EditNumber;
import views.GraphicOverlay;
import views.ScanGraphic;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Registrations on a task: actions, ledo, deliveries and returns, orders, documents, scanning, file picking. */
public class ActionsOrdersDocumentsTest extends AppTestBase {

    @Test
    public void worksThroughTheActionsOfATask() throws Exception {
        // The stub's first task with Available and Started appended to its states.
        JsonObject task = startedTask();
        // One action with three elements: an integer reading with range 0 to 100 and a file link,
        // which gives it the attach icon used below, a free text remark, and a score from 1 to 5.
        task.add("actions", JsonParser.parseString("[{\"externalactionid\":\"ACT-1\",\"externalobjectid\":\"INST-001\",\"objecttype\":\"installation\","
                + "\"actiondescription\":\"Check the burner\",\"actionsequencenr\":1,\"actionelements\":["
                + "{\"externalactionelementid\":\"EL-1\",\"actionelementdescription\":\"CO (ppm)\",\"actionelementsequencenr\":1,\"actionelementtype\":\"integer\",\"actionelementminvalue\":0,\"actionelementmaxvalue\":100,\"actionelementfilelink\":1},"
                + "{\"externalactionelementid\":\"EL-2\",\"actionelementdescription\":\"Remark\",\"actionelementsequencenr\":2,\"actionelementtype\":\"text\"},"
                // A score with an empty default.
                + "{\"externalactionelementid\":\"EL-3\",\"actionelementdescription\":\"Flame\",\"actionelementsequencenr\":3,\"actionelementtype\":\"integer\",\"actionelementminvalue\":1,\"actionelementmaxvalue\":5,\"actionelementdefaultvalue\":\"\"}]}]"));
        // The task goes on the stub before sign-in, so the app downloads it with its actions.
        server.put("MAS", "task", task.toString());
        MainActivity main = startWithTiles("actions");

        click(main, tile(main, ActionsTileView.class));
        ActionGroupListFragment groups = (ActionGroupListFragment) main.getActiveFragment();
        ListView list = list(groups.getView().findViewById(R.id.list_action));
        clickItem(list, 0);
        ActionListFragment action = (ActionListFragment) main.getActiveFragment();
        // Only shown fields, in layout order: index 0 is the reading and index 1 the remark.
        List<EditText> fields = findAll(action.getView(), EditText.class, true);
        // 250 is above the maximum of 100, so the first save must be refused.
        fields.get(0).setText("250");
        fields.get(1).setText("Flame is blue");
        // The reading takes a photo through its attach icon.
        click(main, action.getView().findViewById(R.id.imageicontextview_action_element_attach));
        // Plays the camera app: a red JPEG is written to the uri passed in EXTRA_OUTPUT before
        // RESULT_OK is delivered.
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        try (OutputStream out = app.getContentResolver().openOutputStream(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(RegistrationsTest.jpeg(java.awt.Color.RED));
        }
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // The photo is handled asynchronously; the attach button only shows once it is stored.
        waitFor(() -> action.getView().findViewById(R.id.imagebutton_action_element_attach).getVisibility() == View.VISIBLE);
        click(main, action.getView().findViewById(R.id.saveButton));
        // The message carries the element's minimum and maximum, 0 and 100.
        assertAlert(String.format(Translation.Translate(main, R.string.invalid_range), 0, 100));   // nothing saved
        assertEquals(action, main.getActiveFragment());
        // 12 lies inside 0 to 100, so this save goes through and asks to finish the action.
        fields.get(0).setText("12");
        click(main, action.getView().findViewById(R.id.saveButton));
        // The finish dialog is a DialogFragment found by its tag; its OK button finishes the
        // action.
        View finish = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("FinishActionDialog")).getView();
        click(main, finish.findViewById(R.id.okButton));

        assertTrue(main.getActiveFragment() instanceof ActionGroupListFragment);
        list = list(main.getActiveFragment().getView().findViewById(R.id.list_action));
        // The first row, the action just answered, shows its answered marker.
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.form_answered).getVisibility());
        // The answers hold the reading, the remark and the code of the attached photo.
        String answers = syncedRegistrations("actionanswers");
        assertTrue(answers, answers.contains("\"actionanswervalue\":\"12\"") && answers.contains("Flame is blue") && answers.contains("actionanswerattachedfileexternalcode"));
        // No second sync is needed: syncedRegistrations above already ran the sync that carried
        // the action states.
        String states = registrations("actionstates");
        assertTrue(states, states.contains("\"externalactionid\":\"ACT-1\"") && states.contains("\"internalcode\":\"Finished\""));
    }

    @Test
    public void registersALedoDefectWithItsResolution() throws Exception {
        // A small code tree for task type MAINT: two rooms, a burner that only the boiler room
        // holds, three defects on the burner linked to MAINT, and one resolution for MAINT.
        putCode("room", "\"externalcode\":\"R-KITCHEN\",\"name\":\"Kitchen\"");
        putCode("room", "\"externalcode\":\"R-BOILER\",\"name\":\"Boiler room\"");
        putCode("component", "\"externalcode\":\"C-BURNER\",\"name\":\"Burner\",\"roomid\":\"R-BOILER\"");
        putCode("defect", "\"externalcode\":\"D-SOOT\",\"name\":\"Sooted\",\"componentid\":\"C-BURNER\"");
        putCode("tasktypedefect", "\"externalcode\":\"TD-1\",\"tasktypecodeid\":\"MAINT\",\"defectid\":\"D-SOOT\"");
        putCode("defect", "\"externalcode\":\"D-UNSTABLE\",\"name\":\"Unstable flame\",\"componentid\":\"C-BURNER\"");
        putCode("tasktypedefect", "\"externalcode\":\"TD-2\",\"tasktypecodeid\":\"MAINT\",\"defectid\":\"D-UNSTABLE\"");
        putCode("defect", "\"externalcode\":\"D-WORN\",\"name\":\"Worn\",\"componentid\":\"C-BURNER\"");
        putCode("tasktypedefect", "\"externalcode\":\"TD-3\",\"tasktypecodeid\":\"MAINT\",\"defectid\":\"D-WORN\"");
        putCode("tasktyperesolution", "\"externalcode\":\"RES-CLEAN\",\"name\":\"Burner cleaned\",\"unit\":\"pcs\",\"tasktypecodeid\":\"MAINT\"");
        server.put("MAS", "task", startedTask().toString());
        MainActivity main = startWithTiles("ledo");
        // Without this wait the spinners would be empty.
        syncUntil(() -> !NemoApplication.dbHelper.getAllObjects(TaskTypeResolution.class, null, null).isEmpty());   // the ledo tables come with the app's sync, not the first download

        click(main, tile(main, LedoTileView.class));
        View pager = main.getActiveFragment().getView();
        click(main, pager.findViewById(R.id.addLedoButton));
        click(main, pager.findViewById(R.id.saveLedoButton));
        // Saving a new defect without a location is refused.
        assertAlert(Translation.Translate(main, R.string.required_fields_warning));   // no location chosen
        pick(pager.findViewById(R.id.spinner_location), "Boiler room");
        // The boiler room is the only room with a component, so the component spinner fills with
        // the burner by itself.
        assertEquals("Burner", ((TextView) ((ViewGroup) pager.findViewById(R.id.spinner_component)).getChildAt(0)).getText().toString());
        pick(pager.findViewById(R.id.spinner_defect), "Sooted");
        pick(pager.findViewById(R.id.spinner_resolution), "Burner cleaned");
        // Saves the first page with location, defect and resolution.
        click(main, pager.findViewById(R.id.saveLedoButton));

        // After saving, the page keeps its chosen location.
        assertEquals("Boiler room", ((TextView) ((ViewGroup) pager.findViewById(R.id.spinner_location)).getChildAt(0)).getText().toString());
        String ledos = syncedRegistrations("ledosolutions");
        // The synced entry names the resolution, the defect and the room by their codes.
        assertTrue(ledos, ledos.contains("RES-CLEAN") && ledos.contains("D-SOOT") && ledos.contains("R-BOILER"));

        // Two more defects, then the first one deleted: the others move one page up.
        ViewPager pages = findPager(pager);
        // Each pass adds a page, reads it from the adapter's current item and saves it with a
        // location and a defect but no resolution.
        for (String defect : new String[] {"Unstable flame", "Worn"}) {
            click(main, pager.findViewById(R.id.addLedoButton));
            View page = ((LedoDetailsAdapter) pages.getAdapter()).getCurrentItem().requireView();
            pick(page.findViewById(R.id.spinner_location), "Boiler room");
            pick(page.findViewById(R.id.spinner_defect), defect);
            click(main, pager.findViewById(R.id.saveLedoButton));
        }
        // With pages Sooted, Unstable flame and Worn, the first one is deleted after confirming
        // the dialog.
        pages.setCurrentItem(0);
        idle();
        click(main, pager.findViewById(R.id.deleteLedoButton));
        click(main, ShadowDialog.getLatestDialog().findViewById(R.id.okButton));
        // After the delete Unstable flame is page 0 and Worn page 1, so page 1 must show Worn.
        pages.setCurrentItem(1);
        idle();
        View second = ((LedoDetailsAdapter) pages.getAdapter()).getCurrentItem().requireView();
        assertEquals("Worn", ((TextView) ((ViewGroup) second.findViewById(R.id.spinner_defect)).getChildAt(0)).getText().toString());
    }

    @Test
    public void registersTheDeliveredAmountsOnTheDeliveryNote() throws Exception {
        JsonObject task = startedTask();
        // A delivery note form whose component group holds two number inputs named by article
        // numbers, preset to 2 and 1, each allowed from 0 to 5.
        task.add("forms", JsonParser.parseString("[{\"_id\":\"" + UUID.randomUUID() + "\",\"name\":\"Lieferschein\",\"forms\":[{\"mainform\":true,"
                + "\"component\":{\"name\":\"delivery\",\"type\":\"form\",\"label\":\"Delivery note\"},\"items\":[{\"_id\":\"" + UUID.randomUUID() + "\",\"component\":{\"name\":\"articles\",\"type\":\"componentGroup\"},\"items\":["
                + "{\"_id\":\"" + UUID.randomUUID() + "\",\"component\":{\"name\":\"8710001000011\",\"type\":\"inputNumber\",\"label\":\"Boiler filter\",\"order\":1,\"min_value\":0,\"max_value\":5,\"value\":{\"datatype\":\"Integer\",\"value\":\"2\"}}},"
                + "{\"_id\":\"" + UUID.randomUUID() + "\",\"component\":{\"name\":\"8710001000028\",\"type\":\"inputNumber\",\"label\":\"Thermocouple\",\"order\":2,\"min_value\":0,\"max_value\":5,\"value\":{\"datatype\":\"Integer\",\"value\":\"1\"}}}]}]}]}]"));
        server.put("MAS", "task", task.toString());
        MainActivity main = startWithTiles("deliveries");

        click(main, tile(main, DeliveriesTileView.class));
        View screen = main.getActiveFragment().getView();
        ListView list = list(screen.findViewById(R.id.list_returns));
        // The first row shows the preset amount of the boiler filter.
        assertEquals("2", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.amount)).getText().toString());
        // Tapping the second row shows that article's details next to the list.
        clickItem(list, 1);
        assertEquals("Thermocouple", ((TextView) screen.findViewById(R.id.article_label)).getText().toString());
        // 3 lies inside the item's range of 0 to 5.
        findAll(screen.findViewById(R.id.retour), EditText.class, false).get(0).setText("3");
        click(main, screen.findViewById(R.id.saveButton));

        // Reopening the tile rebuilds the list from the stored form, so row 1 shows the saved 3.
        click(main, tile(main, DeliveriesTileView.class));
        list = list(main.getActiveFragment().getView().findViewById(R.id.list_returns));
        assertEquals("3", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.amount)).getText().toString());
        String forms = syncedRegistrations("forms");
        // The synced form keeps its name and carries the new value.
        assertTrue(forms, forms.contains("Lieferschein") && forms.contains("\"value\":\"3\""));
    }

    @Test
    public void ordersMaterialForATask() throws Exception {
        server.put("MAS", "task", startedTask().toString());
        MainActivity main = startWithTiles("orders");
        // The article search below needs the synced articles.
        awaitArticles();

        click(main, tile(main, OrderTaskTileView.class));
        // Starts a new order for the task.
        click(main, main.getActiveFragment().getView().findViewById(R.id.discloseimage_add_task));
        View order = main.getActiveFragment().getView();
        findAll(order.findViewById(R.id.orderReference), EditText.class, false).get(0).setText("REF-77");
        click(main, order.findViewById(R.id.sendButton));
        // An order with a reference but no items is refused.
        assertAlert(Translation.Translate(main, R.string.required_fields_warning));   // no items yet
        // Opens the order's items, then the article search, picks the vessel and saves an amount
        // of 2.
        click(main, order.findViewWithTag("orderitem_disclose"));
        click(main, main.getActiveFragment().getView().findViewById(R.id.discloseimage_add));
        ListView articles = list(find(main, ArticleListFragment.class, R.id.list_article));
        clickItem(articles, rowWithText(articles, "Expansion vessel 8 l"));
        EditNumber amount = findAll(main.getActiveFragment().getView(), EditNumber.class, true).get(0);
        findAll(amount, EditText.class, false).get(0).setText("2");
        click(main, main.getActiveFragment().getView().findViewById(R.id.saveButton));
        main.onBackPressed();                           // from the article search back to the order's items
        idle();
        ListView items = list(main.getActiveFragment().getView().findViewById(R.id.list_materials));
        assertTrue(rowWithText(items, "Expansion vessel 8 l") >= 0);
        // Back from the items to the order itself, which holds the send button.
        main.onBackPressed();
        idle();
        click(main, main.getActiveFragment().getView().findViewById(R.id.sendButton));
        // Sending asks for confirmation first; dialogWith finds that dialog even if another one is
        // shown.
        click(main, dialogWith(Translation.Translate(main, R.string.confirm_order)).findViewById(R.id.okButton));

        // The app sends the order on sync; the stub's order collection is empty until then, so
        // get(0) is the order just sent.
        syncUntil(() -> !server.query("MAS", "order", "{}").isEmpty());
        String sent = server.query("MAS", "order", "{}").get(0);
        // The sent order names the task, the reference, the article code and the amount.
        assertTrue(sent, sent.contains(TASK1) && sent.contains("REF-77") && sent.contains("A-1004") && sent.contains("\"amount\":2"));
    }

    @Test
    public void showsTheTaskDocumentsAndOpensThem() throws Exception {
        // Adds a photo to the task's documents; with the document the task already holds the grid
        // shows two.
        JsonObject task = JsonParser.parseString(server.get("MAS", "task", TASK1)).getAsJsonObject();
        task.getAsJsonObject("details").getAsJsonArray("documents").add(JsonParser.parseString("{\"externalcode\":\"IMG-INST-001\",\"description\":\"Photo of the boiler\"}"));
        server.put("MAS", "task", task.toString());
        MainActivity main = startSignedIn();
        syncUntil(() -> {   // the documents' details come with the app's sync (a row without them stores an empty type)
            List<DmsDocument> documents = NemoApplication.dbHelper.getDocumentsByTaskId(UUID.fromString(TASK1));
            return documents.size() == 2 && documents.stream().allMatch(d -> d.getContentType() != null && !d.getContentType().isEmpty());
        });
        // Opens the task's document grid from its details.
        click(main, taskDisclosure(main, "document_disclose"));
        GridView grid = (GridView) main.getActiveFragment().getView();
        assertEquals(2, grid.getAdapter().getCount());
        int pdf = rowWithText(grid, "Boiler manual");
        // A PDF document is handed to another app with a view intent.
        grid.performItemClick(grid.getAdapter().getView(pdf, null, grid), pdf, pdf);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The intent's uri must serve exactly the bytes the stub holds for that document.
        try (InputStream in = main.getContentResolver().openInputStream(view.getData())) {
            assertTrue(Arrays.equals(server.document("DOC-MANUAL-AVANTA"), in.readAllBytes()));
        }

        int image = rowWithText(grid, "Photo of the boiler");
        // An image document opens in the app's own image pager instead.
        grid.performItemClick(grid.getAdapter().getView(image, null, grid), image, image);
        idle();
        assertTrue(main.getActiveFragment() instanceof ImagePagerFragment);
        ViewPager images = main.getActiveFragment().getView().findViewById(R.id.galleryviewpager);
        // The pager's adapter is set asynchronously; the photo is the only image, so there is one
        // page.
        waitFor(() -> images.getAdapter() != null);
        assertEquals(1, images.getAdapter().getCount());
    }

    /**
     * Robolectric's camera service has no camera and ML Kit's detector is native code, so the scan
     * screen's analyser listener is handed what the detector reports for three frames of a camera
     * pointed at the vessel's barcode, as BarcodeAnalyzer hands them on.
     */
    @Test
    public void scansABarcodeThatFindsTheArticle() throws Exception {
        server.put("MAS", "task", startedTask().toString());
        MainActivity main = startWithTiles();
        awaitArticles();
        click(main, tile(main, MaterialTileView.class));
        click(main, main.getActiveFragment().getView().findViewById(R.id.discloseimage_add));
        // find also searches child fragments, where the scan icon of the article list may sit.
        click(main, find(main, ArticleListFragment.class, R.id.discloseimage_scan));
        BarcodeScanFragment scan = (BarcodeScanFragment) main.getActiveFragment();

        GraphicOverlay overlay = scan.getView().findViewById(R.id.overlay);
        float scanWidth = main.getResources().getDimension(R.dimen.scan_area_width);
        set(scan, "mScanGraphic", new ScanGraphic(overlay, scanWidth, scanWidth * 0.7f));   // as bindPreview does
        // The frame below is as big as the overlay, so the 100 by 40 box is centred in both frame
        // and overlay coordinates.
        int cx = overlay.getWidth() / 2, cy = overlay.getHeight() / 2;
        Barcode barcode = barcode("8710001000042", new Rect(cx - 50, cy - 20, cx + 50, cy + 20));
        // The fragment's private listener field, the one BarcodeAnalyzer would call.
        BarcodeAnalyzer.OnScanListener analyser = get(scan, "onScan");
        // The same barcode is reported in each of three frames, as for a camera held still.
        for (int frame = 0; frame < 3; frame++) {
            analyser.OnScan(true, Collections.singletonList(barcode), frame(overlay.getWidth(), overlay.getHeight()));
        }
        idle();

        // The scanned code found the article, so the material edit screen opens showing it.
        assertTrue(main.getActiveFragment() instanceof MaterialEditFragment);
        assertTrue(findAll(main.getActiveFragment().getView(), TextView.class, true).stream()
                .anyMatch(t -> t.getText().toString().contains("Expansion vessel 8 l")));
    }

    @Test
    public void importsAPickedFileIntoAForm() throws Exception {
        // The reading form's id, used as the import action's destination to tie the button to that
        // form.
        String reading = UUID.randomUUID().toString();
        JsonObject task = startedTask();
        // A main form whose action button imports a text/xml file into the reading form; the
        // reading fields are named by paths matching the file's elements.
        task.add("forms", JsonParser.parseString("[{\"_id\":\"" + UUID.randomUUID() + "\",\"name\":\"Meter reading\",\"forms\":["
                + "{\"_id\":\"" + UUID.randomUUID() + "\",\"mainform\":true,\"repeater\":1,\"component\":{\"name\":\"meter\",\"type\":\"form\",\"label\":\"Meter reading\"},\"items\":["
                + "{\"_id\":\"" + UUID.randomUUID() + "\",\"component\":{\"name\":\"import\",\"type\":\"actionButton\",\"label\":\"Import reading\",\"order\":1},"
                + "\"actions\":[{\"_id\":\"" + UUID.randomUUID() + "\",\"component\":{\"name\":\"importfile\",\"type\":\"actionImportfile\"},\"destination\":\"" + reading + "\",\"trigger\":\"text/xml\"}]}]},"
                + "{\"_id\":\"" + reading + "\",\"mainform\":false,\"repeater\":1,\"component\":{\"name\":\"reading\",\"type\":\"form\",\"label\":\"Reading\"},\"items\":["
                + "{\"_id\":\"" + UUID.randomUUID() + "\",\"component\":{\"name\":\"values\",\"type\":\"componentGroup\",\"label\":\"Values\",\"order\":1},\"items\":["
                + "{\"_id\":\"" + UUID.randomUUID() + "\",\"component\":{\"name\":\"/meter/serial\",\"type\":\"inputText\",\"label\":\"Serial\",\"order\":1}},"
                + "{\"_id\":\"" + UUID.randomUUID() + "\",\"component\":{\"name\":\"/meter/value\",\"type\":\"inputNumber\",\"label\":\"Value\",\"order\":2}}]}]}]}]"));
        server.put("MAS", "task", task.toString());
        File file = new File(app.getFilesDir(), "reading.xml");
        // The file to pick, holding a serial and a value under those paths.
        Files.write(file.toPath(), "<meter><serial>GM-4711</serial><value>1234.5</value></meter>".getBytes());
        // Maps the .xml extension to text/xml so the picked file's type matches the action's
        // trigger.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("xml", "text/xml");
        MainActivity main = startWithTiles();

        click(main, tile(main, FormTaskTileView.class));
        ListView forms = main.getActiveFragment().getView().findViewById(R.id.list_forms);
        clickItem(forms, rowWithText(forms, "Meter reading"));
        waitFor(() -> main.getActiveFragment() instanceof FormEditFragment);
        click(main, main.getActiveFragment().getView().findViewById(R.id.formitem_actionbutton));

        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        // The picker is a document picker limited to the trigger's type.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals("text/xml", picker.intent.getType());
        // The picked file comes back as a content uri from the app's FileProvider.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(FileProvider.getUriForFile(app, "com.mivalin.nemofive.provider", file)));
        idle();

        String answers = syncedRegistrations("forms");
        // The synced form holds both values read from the file.
        assertTrue(answers, answers.contains("Meter reading") && answers.contains("GM-4711") && answers.contains("1234.5"));
    }

    // ------------------------------------------------------------------------------------------
    // Helpers

    /** The stub's first task as JSON, made available and started. */
    private JsonObject startedTask() {
        // Parsed afresh from the stub on each call, so changes stay in this copy until a test puts
        // it back.
        JsonObject task = JsonParser.parseString(server.get("MAS", "task", TASK1)).getAsJsonObject();
        JsonArray states = task.getAsJsonObject("registrations").getAsJsonObject(USER).getAsJsonArray("states");
        // Appends Available (sequence 2) and then Started (sequence 4) to the user's states.
        states.add(JsonParser.parseString("{\"_id\":\"" + UUID.randomUUID() + "\",\"code\":{\"externalcode\":\"15\",\"description\":\"Available\","
                + "\"internalcode\":\"Available\",\"sequencenr\":2},\"timestamp\":\"2025-06-02T08:00:00Z\"}"));
        states.add(JsonParser.parseString("{\"_id\":\"" + UUID.randomUUID() + "\",\"code\":{\"externalcode\":\"30\",\"description\":\"Started\","
                + "\"internalcode\":\"Started\",\"sequencenr\":4},\"timestamp\":\"2025-06-02T08:05:00Z\"}"));
        return task;
    }

    /** Adds tiles to the registrations menu, signs in and opens the registrations menu of the first task. */
    private MainActivity startWithTiles(String... tiles) throws Exception {
        // Edits the first setting on the stub; the query returns it without its full body, so it
        // is fetched again by id.
        String id = JsonParser.parseString(server.query("MDS", "setting", "{}").get(0)).getAsJsonObject().get("_id").getAsString();
        JsonObject setting = JsonParser.parseString(server.get("MDS", "setting", id)).getAsJsonObject();
        JsonObject menu = setting.getAsJsonObject("default").getAsJsonObject("registrationmenu");
        // Each tile gets the next position after the menu's current entries: with five entries,
        // the first added tile gets 6 and the next 7.
        for (String tile : tiles) {
            menu.add(tile, JsonParser.parseString("{\"position\":" + (menu.size() + 1) + ",\"active\":true}"));
        }
        server.put("MDS", "setting", setting.toString());
        // The setting must be on the stub before sign-in so the app downloads the changed menu.
        MainActivity main = startSignedIn();
        click(main, taskDisclosure(main, "registrations_disclose"));
        return main;
    }

    /** Opens the task's details (as a new-task notification does) and returns the disclosure row with this tag once it is built. */
    private static View taskDisclosure(MainActivity main, String tag) throws InterruptedException {
        // The details fragment builds its rows asynchronously, so the row is waited for.
        main.showTaskDetails(UUID.fromString(TASK1));
        waitFor(() -> main.getActiveFragment().getView() != null && main.getActiveFragment().getView().findViewWithTag(tag) != null);
        return main.getActiveFragment().getView().findViewWithTag(tag);
    }

    /** Runs the app's manual sync and returns the task's registrations of this kind on the server once they arrived. */
    private String syncedRegistrations(String kind) throws InterruptedException {
        // An empty JSON array prints as two characters and a missing kind as an empty string, so a
        // length above 2 means at least one entry arrived.
        syncUntil(() -> registrations(kind).length() > 2);
        return registrations(kind);
    }

    /** The articles come with the app's sync, not with the first download. */
    private void awaitArticles() throws InterruptedException {
        syncUntil(() -> NemoApplication.dbHelper.getArticle("A-1004") != null);
    }

    /** A master-data code on the server, as the app's sync fetches it. */
    private void putCode(String collection, String fields) {
        // Each code gets a fresh random id, so repeated calls add codes and never replace one.
        server.put("MDS", collection, "{\"_id\":\"" + UUID.randomUUID() + "\"," + fields + "}");
    }

    private String registrations(String kind) {
        JsonObject regs = JsonParser.parseString(server.get("MAS", "task", TASK1)).getAsJsonObject()
                .getAsJsonObject("registrations").getAsJsonObject(USER);
        // Read from the stub without a sync; an absent kind gives an empty string.
        return regs.has(kind) ? regs.getAsJsonArray(kind).toString() : "";
    }

    /** Opens the spinner's popup and taps the entry with this text. */
    private static void pick(View spinner, String text) {
        // A click opens the spinner's popup as a dialog; the last shown dialog holding the spinner
        // list is taken.
        spinner.performClick();
        idle();
        Dialog popup = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.list_spinner) != null) popup = dialog;
        }
        ListView list = popup.findViewById(R.id.list_spinner);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Entries are compared by their string form, so the item's toString must equal the
            // text shown.
            if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                clickItem(list, i);
                // Closes the popup if the item click left it open.
                if (popup.isShowing()) popup.dismiss();
                return;
            }
        }
        throw new AssertionError("no " + text + " to pick");
    }

    /** A barcode as ML Kit's detector reports it. */
    private static Barcode barcode(String value, Rect box) {
        // ML Kit's Barcode wraps a BarcodeSource; the dynamic proxy answers only value, format,
        // type and box, and returns null for every other method.
        return new Barcode((BarcodeSource)
                Proxy.newProxyInstance(ActionsOrdersDocumentsTest.class.getClassLoader(),
                        new Class<?>[]{BarcodeSource.class}, (proxy, method, args) -> {
                            switch (method.getName()) {
                                case "getRawValue": case "getDisplayValue": return value;
                                case "getFormat": return Barcode.FORMAT_EAN_13;
                                case "getValueType": return Barcode.TYPE_PRODUCT;
                                case "getBoundingBox": return box;
                                default: return null;
                            }
                        }));
    }

    /** A camera frame of this size, upright. */
    private static ImageProxy frame(int width, int height) {
        // Rotation 0 makes the frame upright; every other method of the image info returns null.
        ImageInfo info = (ImageInfo) Proxy.newProxyInstance(
                ActionsOrdersDocumentsTest.class.getClassLoader(), new Class<?>[]{ImageInfo.class},
                (proxy, method, args) -> method.getName().equals("getRotationDegrees") ? 0 : null);
        // Only size and image info are answered; methods such as the image planes return null.
        return (ImageProxy) Proxy.newProxyInstance(ActionsOrdersDocumentsTest.class.getClassLoader(),
                new Class<?>[]{ImageProxy.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getWidth": return width;
                        case "getHeight": return height;
                        case "getImageInfo": return info;
                        default: return null;
                    }
                });
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(Object owner, String field) throws Exception {
        // getDeclaredField looks only at the owner's own class, so a field declared in a
        // superclass is not found.
        Field f = owner.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    private static void set(Object owner, String field, Object value) throws Exception {
        Field f = owner.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(owner, value);
    }

    private static void idle() {
        // Runs every task queued on the main looper, including posted fragment transactions and
        // invalidations.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(MainActivity main, View view) {
        // A missing view fails with a message instead of a NullPointerException inside
        // performClick.
        assertTrue("no view to click", view != null);
        view.performClick();
        idle();
    }

    /** The list a user taps in, also inside the sticky-header lists. */
    private static ListView list(View view) {
        // A sticky-header list is a frame around a plain ListView; items are tapped on the wrapped
        // list.
        return view instanceof StickyListHeadersListView
                ? ((StickyListHeadersListView) view).getWrappedList() : (ListView) view;
    }

    private static void clickItem(ListView list, int position) {
        // The row view passed is built fresh from the adapter, not taken from the screen, so rows
        // off screen can be tapped too.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        idle();
    }

    /** The dialog on screen that shows this text (a message from the office may pop up meanwhile). */
    private static Dialog dialogWith(String text) {
        List<Dialog> shown = new ArrayList<>(ShadowDialog.getShownDialogs());
        // Newest first, so the latest dialog showing the text wins.
        Collections.reverse(shown);
        for (Dialog dialog : shown) {
            if (dialog.isShowing() && findAll(dialog.getWindow().getDecorView(), TextView.class, false).stream()
                    .anyMatch(view -> view.getText().toString().contains(text))) return dialog;
        }
        throw new AssertionError("no dialog shows " + text);
    }

    /** Checks that an alert shows this message and closes it. */
    private static void assertAlert(String message) {
        // dialogWith throws when no shown dialog has the message, which makes this the assertion.
        dialogWith(message).dismiss();
    }

    /** The view with this id inside the first fragment of this kind that is shown. */
    private static <T extends View> T find(MainActivity main, Class<? extends Fragment> fragment, int id) {
        for (Fragment f : allFragments(main.getSupportFragmentManager())) {
            // Fragments are visited depth first, parents before their children; null comes back
            // when none matches, which click then reports.
            if (fragment.isInstance(f) && f.getView() != null && f.getView().findViewById(id) != null) return f.getView().findViewById(id);
        }
        return null;
    }

    private static List<Fragment> allFragments(FragmentManager manager) {
        List<Fragment> all = new ArrayList<>();
        for (Fragment f : manager.getFragments()) {
            all.add(f);
            // Only added fragments have a usable child manager.
            if (f.isAdded()) all.addAll(allFragments(f.getChildFragmentManager()));
        }
        return all;
    }

    /** The position of the list row that shows this text, or -1. */
    private static int rowWithText(AbsListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built from the adapter and matched on its whole text, so a part of a
            // text does not count.
            for (TextView view : findAll(list.getAdapter().getView(i, null, list), TextView.class, false)) {
                if (text.contentEquals(view.getText())) return i;
            }
        }
        return -1;
    }

    private static <T extends View> List<T> findAll(View root, Class<T> type, boolean shownOnly) {
        List<T> found = new ArrayList<>();
        // With shownOnly a view that is invisible or gone hides its whole subtree.
        if (shownOnly && root.getVisibility() != View.VISIBLE) return found;
        if (type.isInstance(root)) found.add(type.cast(root));
        // Children are visited in order after their parent, so the list follows the layout order
        // the tests index into.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(findAll(((ViewGroup) root).getChildAt(i), type, shownOnly));
            }
        }
        return found;
    }
}
