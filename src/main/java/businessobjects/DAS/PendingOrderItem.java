/*
 * Combines a pending order with the article and warehouse it concerns, as one line item sortable
 * by article description.
 */
package businessobjects.DAS;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public class PendingOrderItem implements Comparable<PendingOrderItem>, Serializable {
	private static final long serialVersionUID = 37002349897748584L;
	public final Date timestamp;
	public BigDecimal amount;
	public BigDecimal deliveredamount;
	public final String orderid;
	public final Supplier supplier;
	public final LogisticsArticle article;
	public final LogisticsWarehouse warehouse;

	/**
	 * Order data such as timestamp, amounts, id and supplier is copied from the order. Article and
	 * warehouse come from the caller and may differ from anything on the order.
	 */
	public PendingOrderItem(PendingOrder order, LogisticsArticle article, LogisticsWarehouse warehouse) {
		this.timestamp = order.timestamp;
		this.amount = order.amount;
		this.deliveredamount = order.deliveredamount;
		this.orderid = order.orderid;
		this.supplier = order.supplier;
		this.article = article;
		this.warehouse = warehouse;
	}

	/**
	 * Builds a copy of an existing item, keeping its timestamp, delivered amount, id, supplier and
	 * article, but with a new amount and warehouse.
	 */
	public PendingOrderItem(PendingOrderItem order,BigDecimal amount, LogisticsWarehouse w) {
		this.timestamp = order.timestamp;
		this.amount = amount;
		this.deliveredamount = order.deliveredamount;
		this.orderid = order.orderid;
		this.supplier = order.supplier;
		this.article = order.article;
		this.warehouse = w;
	}

	/**
	 * Sorts by article description, ignoring case. A missing description on either side sorts
	 * as "".
	 */
	@Override
	public int compareTo(PendingOrderItem another) {
		String description = article != null && article.description != null ? article.description : "";
		return description.compareToIgnoreCase(another.article != null && another.article.description != null ? another.article.description : "");
	}
}
