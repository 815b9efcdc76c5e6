/*
 * One line of an order: a quantity and a time, plus a copy of four article fields taken when the
 * item is made or reassigned.
 */
package businessobjects.Registration;

import android.database.sqlite.SQLiteStatement;

import businessobjects.MAS.RegisteredArticle;
import businessobjects.MDS.Article;

import java.math.BigDecimal;
import java.util.Date;
import java.util.UUID;

public class OrderItemRegistration extends MASRegistration {

	private static final long serialVersionUID = 2441884987864484012L;

	public RegisteredArticle article;
	public BigDecimal amount;
	public Date timestamp;
	
	public OrderItemRegistration(Date timestamp, BigDecimal quantity, Article article)
	{
		_id=UUID.randomUUID();
		this.timestamp = timestamp;
		this.amount = quantity;
		setArticle(article);
	}
	
	public void setArticle(Article article)
	{
		// Each call builds a fresh RegisteredArticle, so later assignments to the source Article's
		// fields don't reach the item. A null article gives empty strings and a zero price, so an
		// item made from null matches getOrderItemByArticle("").
		this.article = new RegisteredArticle();
		if (article != null)
		{
			this.article.barcode = article.barcode;
			this.article.description = article.description;
			this.article.externalcode = article.externalcode;
			this.article.price = article.price;
		}
		else
		{
			this.article.barcode = "";
			this.article.description = "";
			this.article.externalcode = "";
			this.article.price = new BigDecimal(0);
		}
	}

	@Override
	public SQLiteStatement bindStatement(SQLiteStatement stmt){return null;}

	@Override
	public String getQuery(){return null;}

}
