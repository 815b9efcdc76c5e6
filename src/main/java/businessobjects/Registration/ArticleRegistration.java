/*
 * Records an amount of an article used on a task, together with a copied article snapshot, a time
 * stamp, comments, order and warehouse data, and a free-content JSON document that can carry an
 * installation. The constructors build it from a planned material, an article, or an amount and an
 * article. setInstallation and getInstallationExternalCode write and read the "installation"
 * object in that document. The row builders produce the materials overview table: article rows
 * with optional price columns, comment rows, divider lines and a total row. Sorting is by time
 * stamp, oldest first.
 */
package businessobjects.Registration;

import android.content.Context;
import android.database.sqlite.SQLiteStatement;
import android.view.Gravity;
import android.view.View;
import android.widget.TableRow;
import android.widget.TableRow.LayoutParams;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import businessobjects.Exclude;
import businessobjects.MAS.FreeContent;
import businessobjects.MAS.Installation;
import businessobjects.MAS.PlannedMaterial;
import businessobjects.MAS.RegisteredArticle;
import businessobjects.MDS.Article;
import businessobjects.MDS.ArticleGroup;
import businessobjects.MDS.Settings.Block;
import businessobjects.MDS.Settings.BlockMaterials;
import businessobjects.MDS.Translation;
import businessobjects.ObjectUtils;
import businessobjects.Time;
import businessobjects.Utils.Views;

import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.UUID;

import org.json.JSONObject;

public class ArticleRegistration extends MASRegistration  implements Comparable<ArticleRegistration>{

	private static final long serialVersionUID = -7192762327895821306L;
	public RegisteredArticle article;
	public BigDecimal amount;
	public Date timestamp;
	public String comments;
	public String ordernr;
	public FreeContent freecontent;
	public String externalcode;
	public String warehouseid;
	public String warehouselocation;

	@Exclude
	public BigDecimal oldAmount;
	@Exclude
	public String oldWarehouseId;
	@Exclude
	public String oldWarehouseLocation;

	/**
	 * Leaves the id, amount and timestamp unset and creates only the article holder, so that
	 * setArticle can write into it.
	 */
	public ArticleRegistration(){

        article = new RegisteredArticle();
	}

	/**
	 * Amount comes from the planned material's toexpend. setValues must run first, because it
	 * creates the article holder that setArticle fills.
	 */
	public ArticleRegistration(PlannedMaterial plannedMaterial) {
        setValues(plannedMaterial.toexpend);
        setArticle(plannedMaterial.article);
        this.ordernr = plannedMaterial.ordernumber;
		this.externalcode = plannedMaterial.externalcode;
		this.warehouseid = plannedMaterial.warehouse;
    }

	/**
	 * Registers a single unit (amount 1) with a new id and the current time.
	 */
	public ArticleRegistration(Article article) {
        setValues(new BigDecimal(1));
        setArticle(article);
    }

    /**
     * Replaces the article holder, dropping any article data set before, and assigns a new random
     * id and the current time.
     */
    private void setValues(BigDecimal amount){
        this.article = new RegisteredArticle();
        setId(UUID.randomUUID());
        this.amount = amount;
        this.timestamp = Time.now();
    }

	public ArticleRegistration(@NonNull BigDecimal amount, @NonNull Article article) {
        setValues(amount);
        setArticle(article);
	}

	/**
	 * Copies barcode, description, external code and price into the registered article; getGroup()
	 * must not return null. The group is replaced only when its name is set, so otherwise an
	 * earlier group stays. A null article sets the text fields to empty strings and the price to
	 * zero but keeps the group.
	 */
	public void setArticle(Article article){
        if (article != null) {
            this.article.barcode = article.barcode;
            this.article.description = article.description;
            this.article.externalcode = article.externalcode;
			this.article.price = article.price;
            if (article.getGroup().name != null) {
                this.article.group = new ArticleGroup();
                this.article.group.name = article.getGroup().name;
            }
        } else {
            this.article.barcode = "";
            this.article.description = "";
            this.article.externalcode = "";
			this.article.price = new BigDecimal(0);
		}
    }

	public static String getSyncPath() {
		return "materials";
	}

	private static final String DESCRIPTION = "description";
	private static final String PARENT = "parent";
	private static final String EXTERNALCODE = "externalcode";
	private static final String INSTALLATION = "installation";

	/**
	 * Returns null when there is no document or no installation object. When the object lacks the
	 * externalcode key, it returns an empty string, as optString does.
	 */
	public String getInstallationExternalCode(){
		JSONObject document = null;
		if (freecontent != null && freecontent.getDocument() != null) {
			document = freecontent.getDocument();
		}
		if (document != null){
			JSONObject installation = document.optJSONObject(INSTALLATION);
			if (installation != null){
				return installation.optString(EXTERNALCODE);
			}
		}
		return null;
	}

	/**
	 * For a non-null installation, starts from the current installation object and sets the
	 * external code, plus description and parent only when they are set, so unset ones keep their
	 * earlier values. The result, if not null, becomes the free-content document, and a
	 * FreeContent is created when missing. A null installation removes the key, and an emptied
	 * document clears freecontent; for example {"installation":{...}} becomes {} and freecontent
	 * becomes null.
	 */
	public void setInstallation(Installation installation){

		JSONObject document = null;
		if (freecontent != null && freecontent.getDocument() != null) {
			document = freecontent.getDocument();
		}
		JSONObject installationJsonObject = null;
		if (document != null){
			installationJsonObject = document.optJSONObject(INSTALLATION);
		}
		if (installation != null) {

			JSONObject json = ObjectUtils.setJsonValue(EXTERNALCODE, installationJsonObject, installation.externalcode);

			if (installation.description != null){
				json = ObjectUtils.setJsonValue(DESCRIPTION, json, installation.description);
			}

			if (installation.parent != null){
				json = ObjectUtils.setJsonValue(PARENT, json, installation.parent);
			}

			json = ObjectUtils.setJsonValue(INSTALLATION, document, json);

			if (json != null) {
				if (freecontent == null) {
					freecontent = new FreeContent();
				}
				freecontent.setDocument(json);
			}
		} else if (freecontent != null && freecontent.getDocument() != null){
			freecontent.getDocument().remove(INSTALLATION);
			if (freecontent.getDocument().length() == 0){
				freecontent = null;
			}
		}

	}

	/**
	 * Adds the amount with up to two decimals (2.50 shows as 2.5, 3 as 3) and the description,
	 * which takes the spare width. Price and total columns in 0.00 format appear only when both
	 * the block and the global settings allow prices; amount 2.5 at price 4 shows 4.00 and 10.00.
	 * block must be a BlockMaterials and amount must be non-null, while a missing price counts as
	 * zero.
	 */
	@Override
	public TableRow getTableRow(Context appContext, Block block) {
        TableRow row = super.getTableRow(appContext, block);
        int paddingLeft= (int) Views.getDpPixels(appContext, 15);

        DecimalFormat currencyFormat = new DecimalFormat("0.00");
		DecimalFormat numberFormat = new DecimalFormat("#.##");
		BigDecimal price = article.price != null ? article.price : new BigDecimal(0);
		BigDecimal totalPrice = amount.multiply(price);

        Views.addText(appContext, row, numberFormat.format(amount));
        TextView t = Views.addText(appContext, row, article.description);
        t.setPadding(paddingLeft, 0, 0, 0);
		LayoutParams lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT,1f);
		t.setLayoutParams(lp);

		if (((BlockMaterials)block).overviewMaterialPriceEnabled() && NemoApplication.getSettings().showArticlePrices()) {

			TextView tp = Views.addText(appContext, row, article.price != null ? currencyFormat.format(article.price) : currencyFormat.format(0));
			tp.setPadding(paddingLeft, 0, 0, 0);
			tp.setGravity(Gravity.END);
			tp.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);

			TextView tapp = Views.addText(appContext, row, currencyFormat.format(totalPrice));
			tapp.setPadding(paddingLeft, 0, 0, 0);
			tapp.setGravity(Gravity.END);
			tapp.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
		}

        return row;
    }

	public TableRow getCommentsRow(Context appContext, Block block) {
        TableRow row = super.getTableRow(appContext, block);
        int paddingLeft= (int) Views.getDpPixels(appContext, 15);
        // The empty cell keeps the comment under the description column of the article row, which
        // also adds one cell after the base row.
        Views.addText(appContext, row, "");
        String c = comments != null ? comments : "";
        TextView t = Views.addText(appContext, row, c);
        t.setPadding(paddingLeft, 0, 0, 0);
        LayoutParams lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT,1f);
        t.setLayoutParams(lp);
        return row;
    }

	/**
	 * Builds a thin line: a weight-1 spacer cell followed by two cells one dp tall filled with the
	 * text colour.
	 */
	public static TableRow getLineRow(Context appContext) {
        int height = (int) Views.getDpPixels(appContext, 1);

        TableRow row = new TableRow(appContext);
        LayoutParams dividerLp = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        row.setLayoutParams(dividerLp);

        TextView tempText = Views.addText(appContext, row, "");
        LayoutParams dummyLp = new LayoutParams(0, height, 1f);
        tempText.setLayoutParams(dummyLp);

        tempText = Views.addText(appContext, row, "");
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, height);
        tempText.setLayoutParams(lp);
        tempText.setBackgroundColor(ContextCompat.getColor(appContext, R.color.text_color));

        tempText = Views.addText(appContext, row, "");
        tempText.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, height));
        tempText.setBackgroundColor(ContextCompat.getColor(appContext, R.color.text_color));

        return row;
    }

	/**
	 * labelResId is passed to Translation.Translate for the label. The total is shown with two decimals.
	 */
	public static TableRow getTotalRow(Context appContext, int labelResId, BigDecimal totalPrice) {
        int paddingLeft= (int) Views.getDpPixels(appContext, 15);
		DecimalFormat currencyFormat = new DecimalFormat("0.00");
        TableRow row = new TableRow(appContext);
        LayoutParams rowLp = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        row.setLayoutParams(rowLp);

        // The zero-width spacer with weight 1 takes the free width and pushes the label and total
        // to the end of the row.
        TextView tempText = Views.addText(appContext, row, "");
        LayoutParams dummyLp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        tempText.setLayoutParams(dummyLp);

        tempText = Views.addText(appContext, row, Translation.Translate(appContext, labelResId));

        tempText = Views.addText(appContext, row, currencyFormat.format(totalPrice));
        tempText.setPadding(paddingLeft, 0, 0, 0);

        return row;
    }

    @Override
	public String getQuery() {
		return null;
	}

	@Override
	public SQLiteStatement bindStatement(SQLiteStatement statement) {
		return null;
	}

	/**
	 * The warehouse may change when the registration is tied to neither an order number nor an
	 * external code, or when it has no warehouse yet. One built from a planned material with an
	 * external code and warehouse "W1" cannot change it.
	 */
	public boolean warehouseChangeAllowed() {
		return (ordernr == null && externalcode == null) || this.warehouseid == null;
	}

	/**
	 * Sorts by time stamp, oldest first; both time stamps must be set, which the no-argument
	 * constructor does not do.
	 */
	@Override
	public int compareTo(@NonNull ArticleRegistration another) {
		return timestamp.compareTo(another.timestamp);
	}
}
