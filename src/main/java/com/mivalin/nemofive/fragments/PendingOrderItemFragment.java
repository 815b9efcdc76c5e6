/*
 * Lists the lines of one pending order for a chosen warehouse and lets the user register their
 * reception. Lines come either straight from the local database or, in delivery mode, from a
 * server query; in that mode they are cut down to the lines the server reports as delivered, with
 * amounts summed. Both paths end in createAdapter, and dataRefresh then rebuilds the row views
 * whenever the adapter reports a change. The filter field narrows the list by typed text, or by
 * barcode when the text ends in a newline. The accept-all button runs saveAll, which writes
 * receptions, shortfall records and inventory updates to the local database.
 */
package com.mivalin.nemofive.fragments;

import adapters.PendingOrderItemAdapter;

import android.Manifest;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import businessobjects.DAS.Inventory;
import businessobjects.DAS.LogisticsWarehouse;
import businessobjects.DAS.NotDelivered;
import businessobjects.DAS.Note;
import businessobjects.DAS.OrderDeliveryItem;
import businessobjects.DAS.PendingOrder;
import businessobjects.DAS.PendingOrderItem;
import businessobjects.MAS.MAS;
import businessobjects.MAS.MASErrorType;
import businessobjects.MAS.TransactionRegistration;
import businessobjects.MDS.Translation;
import businessobjects.MDS.Warehouse;
import businessobjects.Time;
import businessobjects.Utils;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.dialogs.Dialogs;
import com.mivalin.nemofive.net.DasRequest;
import com.mivalin.nemofive.net.GetCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import views.ClearEditText;
import views.DiscloseImageView;

public class PendingOrderItemFragment extends BaseFragment
{
	/**
	 * Argument keys shared by newInstance, which writes them, and onCreateView, which reads them
	 * back.
	 */
	private static final String WAREHOUSEID = "WAREHOUSEID";
	private static final String ORDERID = "ORDERID";
	private static final String ORDERDELIVERY = "ORDERDELIVERY";

	private PendingOrderItemAdapter mPendingOrderItemAdapter;
	private Warehouse mSelectedWareHouse = null;
	private boolean mOrderDelivery = false;
	private LinearLayout mListViewPendingOrder;
	private ViewSwitcher mSwitchView;
	private ActivityResultLauncher<String[]> mActivityResultLauncher;
	private ClearEditText mFilterText;
	/**
	 * True while the text watcher rewrites the filter text itself, so that the rewrite is not
	 * handled as fresh input.
	 */
	private boolean mBlockChangeEvent;

	/**
	 * The scan button only gets this listener when barcode scanning is enabled, which is also the
	 * only case where mActivityResultLauncher is registered. Accept-all leaves the screen once
	 * saveAll returns true.
	 */
	private final View.OnClickListener onclick = view -> {
		int buttonid = view.getId();
		if ( getActivity() != null )
		{
			if ( buttonid == R.id.discloseimage_scan )
			{
				String[] permissions = new String[]{Manifest.permission.CAMERA};
				mActivityResultLauncher.launch( permissions );
			}
			else if ( buttonid == R.id.discloseimage_acceptall )
			{
				if ( saveAll() )
					((MainActivity) getActivity()).popBackStack();

			}
		}
	};

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		NewRelic.setInteractionName( "PendingOrderItemFragment" );
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		UUID warehouseid = null;
		String orderid = null;
		if ( getArguments() != null )
		{
			warehouseid = (UUID) getArguments().getSerializable( WAREHOUSEID );
			orderid = getArguments().getString( ORDERID );
			mOrderDelivery = getArguments().getBoolean( ORDERDELIVERY );
		}
		View view = inflater.inflate( R.layout.pendingorderitemlist, container, false );
		DiscloseImageView btnScan = view.findViewById( R.id.discloseimage_scan );

		if ( warehouseid != null )
			mSelectedWareHouse = NemoApplication.dbHelper.getWarehouse( warehouseid );
		// The rest of the setup runs only when the warehouse exists locally and an order id was
		// given. Otherwise the bare layout is returned and mFilterText stays null, so
		// setFilterText and setFilterFocus do nothing.
		if ( mSelectedWareHouse != null && orderid != null )
		{
			if ( !mOrderDelivery )
				mTitle = Utils.join( ": ", Translation.Translate( inflater.getContext(), R.string.order ), orderid );
			else
				mTitle = Utils.join( ": ", Translation.Translate( inflater.getContext(), R.string.reception_delivery_receipt ), orderid );
			mListViewPendingOrder = view.findViewById( R.id.pendingorderitems );
			mSwitchView = view.findViewById( R.id.viewswitcher_load_pendingorders );
			view.findViewById( R.id.topbar ).setVisibility( View.VISIBLE );

			DiscloseImageView btnAccept = view.findViewById( R.id.discloseimage_acceptall );
			btnAccept.setOnClickListener( onclick );

			// Delivery mode fills the list asynchronously from the server, so the adapter stays
			// null until the request ends. The local path builds the adapter right away.
			if ( mOrderDelivery )
				getOrderDelivery( orderid );
			else
				showOrderItems( orderid, null );

			if ( NemoApplication.getSettings().isBarcodeEnabled() )
			{
				btnScan.setOnClickListener( onclick );
				if ( getActivity() != null )
				{
					// A scanned barcode gets a trailing newline added, so the text watcher treats
					// it as a complete barcode rather than typed filter text.
					getActivity().getSupportFragmentManager().setFragmentResultListener( "barcodescanned", getViewLifecycleOwner(),
							( requestKey, result ) -> {
					    String barcodeValue = result.getString("barcode");
							if ( barcodeValue != null )
								setFilterText( String.join( "", barcodeValue, "\n" ) );
							} );
					// The scan screen opens only if every requested permission was granted. A
					// refusal leaves the user on this list without any message.
					mActivityResultLauncher = registerForActivityResult( new ActivityResultContracts.RequestMultiplePermissions(),
							( Map<String, Boolean> isGranted ) -> {
						boolean allGranted = true;
						for ( boolean granted : isGranted.values() )
							allGranted = allGranted && granted;
						if ( allGranted )
							( (MainActivity) getActivity() ).showFragment( BarcodeScanFragment.newInstance() );
					} );
				}
			}
			else
				btnScan.setVisibility( View.GONE );

			mFilterText = view.findViewById( R.id.filter_pendingorder );
			mFilterText.setFocusable( true );
			mFilterText.addTextChangedListener( filterChange );

			// Posted so that it runs after layout. Clearing the text also fires the watcher with
			// an empty string, which resets any filter if the adapter already exists.
			mFilterText.post( this::setFilterFocus );
		}
		return view;
	}

	public void setFilterText( String value )
	{
		// Ignored before the view is built, or when the order could not be set up, because
		// mFilterText is then null.
		if ( mFilterText != null && value != null )
			mFilterText.setText( value );
	}

	private void setFilterFocus()
	{
		if ( mFilterText != null )
		{
			mFilterText.setText( "" );
			mFilterText.requestFocus();
		}
	}

	private final TextWatcher filterChange = new TextWatcher()
	{

		@Override
		public void beforeTextChanged( CharSequence s, int start, int count, int after )
		{

		}

		@Override
		public void onTextChanged( CharSequence s, int start, int before, int count )
		{
			{
				// Input such as "12345\n" is stripped to "12345" and filtered by barcode. Exactly
				// one match opens the edit screen for that line with its ordered amount; zero or
				// several matches raise an alert that refocuses the field on close. The field is
				// then set back to "12345" under mBlockChangeEvent, so that rewrite does not
				// filter again and the barcode filter stays in place. Text without a newline is a
				// plain text filter.
				if ( !mBlockChangeEvent && mPendingOrderItemAdapter != null )
				{
					String input = s.toString();
					if ( input.endsWith( "\n" ) )
					{
						String code = input.replace( "\n", "" );
						mPendingOrderItemAdapter.filterBarcode( code );
						if ( mPendingOrderItemAdapter.getCount() == 1 )
						{
							PendingOrderItem reception = mPendingOrderItemAdapter.getItem( 0 );
							if ( reception != null )
							{
								if ( getActivity() != null )
									( (MainActivity) getActivity() ).showFragment( LogisticsEditFragment.newInstance( null,
											"Reception", mSelectedWareHouse.getId(), reception.amount, reception ) );
							}
						}
						else
						{
							if ( getContext() != null )
								Dialogs.Alert( getContext(), Translation.Translate( getContext(), R.string.warning ),
										Utils.join( " ", Translation.Translate( getContext(), R.string.article_not_found ), code ),
										Translation.Translate( getContext(), R.string.ok ), view -> setFilterFocus() );
						}
						mBlockChangeEvent = true;
						try
						{
							setFilterText( code );
						}
						finally
						{
							mBlockChangeEvent = false;
						}
					}
					else
						mPendingOrderItemAdapter.filter( input );
				}
			}
		}

		@Override
		public void afterTextChanged( Editable s )
		{

		}
	};

	/**
	 * With requestobjects null, every local line of the order is shown. Otherwise each delivery
	 * item is matched to a local line, and unmatched items are dropped. Items for the same
	 * article, warehouse and location are summed: two deliveries of 2 and 3 become one row with
	 * amount 5. An empty delivery list, such as after a failed request, shows nothing.
	 */
	private void showOrderItems( String orderid, List<OrderDeliveryItem> requestobjects )
	{
		List<PendingOrderItem> pendingorders = NemoApplication.dbHelper.getPendingOrderItems( mSelectedWareHouse.getExternalcode(), orderid );
		List<PendingOrderItem> delivered = new ArrayList<>();
		if ( requestobjects != null )
		{
			for ( OrderDeliveryItem item : requestobjects )
			{
				PendingOrderItem pendingorder = findPendingItem( item, pendingorders );
				if ( pendingorder != null )
				{
					//filter multiple items of the same article coming from multiple warehouse in
					PendingOrderItem deliveryItem = findItemInList( item, delivered );
					if ( deliveryItem != null )
						deliveryItem.amount = deliveryItem.amount.add( item.amount );
					else
						delivered.add( new PendingOrderItem( pendingorder, item.amount, pendingorder.warehouse ) );
				}
			}
			createAdapter( delivered );
		}
		else
			createAdapter( pendingorders );
	}

	/**
	 * Reuses the matching rule of getOrderDeliveryItem with a one-element list. The first local
	 * line that matches wins.
	 */
	private PendingOrderItem findPendingItem( OrderDeliveryItem item, List<PendingOrderItem> pendingorders )
	{
		for ( PendingOrderItem pendingorder : pendingorders )
		{
			if ( getOrderDeliveryItem( pendingorder, Collections.singletonList( item ) ) != null )
				return pendingorder;
		}
		return null;
	}

	/**
	 * Matches when the article codes and warehouse codes are equal. If the row has no warehouse
	 * location, any delivery location matches; otherwise both must have a location with the same
	 * code.
	 */
	private PendingOrderItem findItemInList( OrderDeliveryItem delivered, List<PendingOrderItem> delivereditems )
	{
		for ( PendingOrderItem item : delivereditems )
		{
			if ( item.article.externalcode.equals( delivered.article.externalcode )
					&& item.warehouse.getExternalcode().equals( delivered.warehousein.getExternalcode() )
					&& ( item.warehouse.warehouselocation == null || ( delivered.warehousein.warehouselocation != null && item.warehouse.warehouselocation.externalcode
					.equals( delivered.warehousein.warehouselocation.externalcode ) ) ) )
				return item;
		}
		return null;
	}

	private void createAdapter( List<PendingOrderItem> data )
	{
		// Sorts the caller's list in place by PendingOrderItem's natural order before the adapter
		// takes it.
		Collections.sort( data );
		mPendingOrderItemAdapter = new PendingOrderItemAdapter( getActivity(), data );
		dataRefresh();
		// Registered after the first refresh, so every later change notification from the adapter,
		// such as a filter, rebuilds the rows.
		mPendingOrderItemAdapter.registerDataSetObserver( new DataSetObserver()
		{
			@Override
			public void onChanged()
			{
				dataRefresh();
			}
		} );
	}

	/**
	 * Builds one view per adapter item with no view reuse, plus a 1dp grey divider between rows
	 * but not after the last. For example, three items give three rows and two dividers. Dividers
	 * are skipped while the fragment has no context.
	 */
	private void dataRefresh()
	{
		if ( mListViewPendingOrder != null )
		{
			mListViewPendingOrder.removeAllViews();
			mListViewPendingOrder.setFocusable( false );
			for ( int i = 0 ; i < mPendingOrderItemAdapter.getCount() ; i++ )
			{
				View view = mPendingOrderItemAdapter.getView( i, null, mListViewPendingOrder );
				mListViewPendingOrder.addView( view );
				if ( i + 1 < mPendingOrderItemAdapter.getCount() && getContext() != null )
				{
					LinearLayout line = new LinearLayout( getContext() );
					line.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT,
							(int) Utils.Views.getDpPixels( getContext(), 1 ) ) );
					line.setBackgroundColor( ContextCompat.getColor( getContext(), R.color.light_grey_pca ) );
					mListViewPendingOrder.addView( line );
				}
			}
		}
	}

	/**
	 * Same rule as findItemInList, except it returns the delivery item that matches the given
	 * local line.
	 */
	private OrderDeliveryItem getOrderDeliveryItem( PendingOrderItem item, List<OrderDeliveryItem> delivered )
	{
		for ( OrderDeliveryItem deliveryItem : delivered )
		{
			if ( item.article.externalcode.equals( deliveryItem.article.externalcode ) && item.warehouse.getExternalcode().equals( deliveryItem.warehousein.getExternalcode() )
					&& ( item.warehouse.warehouselocation == null || ( deliveryItem.warehousein.warehouselocation != null && item.warehouse.warehouselocation.externalcode
					.equals( deliveryItem.warehousein.warehouselocation.externalcode ) ) ) )
				return deliveryItem;
		}
		return null;
	}

	/**
	 * Shows the loading view, then asks the server for the order's delivery items. The filter and
	 * field selection travel in the JSON query, and the fields list stays empty. Received batches
	 * are collected, and both completion and error render whatever was gathered and switch back to
	 * the list.
	 */
	private void getOrderDelivery( String orderID )
	{
		final List<OrderDeliveryItem> deliveryItems = new ArrayList<>();
		List<String> fields = new ArrayList<>();
		mSwitchView.showNext();
		String query = Utils.join( "", "{\"transaction\":{\"query\":{\"type\": \"Order\",\"orderid\": \"", orderID,
				"\"},\"fields\":{\"amount\": 1,\"type\": 1,\"article.description\":1,\"article.externalcode\":1,\"article.price\":1,"
						+ "\"warehousein\":1}}}" );
		DasRequest.get( OrderDeliveryItem.class, null, fields, new GetCallback()
		{

			@Override
			public <MasObject extends MAS.IMASObject> void onDataReceived( List<MasObject> data )
			{
				for ( MasObject m : data )
				{
					deliveryItems.add( (OrderDeliveryItem) m );
				}
			}

			@Override
			public void onDataComplete( String lastModified )
			{
				// Skipped once the fragment has no activity, so a late reply does not touch views
				// that are gone.
				if ( getActivity() != null )
				{
					showOrderItems( orderID, deliveryItems );
					mSwitchView.showPrevious();
				}
			}

			@Override
			public void onError( MASErrorType errorType )
			{
				if ( getActivity() != null && !getActivity().isFinishing() )
				{
					Toast.makeText( getActivity(), Translation.Translate( getActivity(), R.string.request_failed ), Toast.LENGTH_LONG ).show();
					showOrderItems( orderID, deliveryItems );
					mSwitchView.showPrevious();
				}
			}
		} , query );
	}

	private boolean saveAll()
	{
		if ( mPendingOrderItemAdapter != null )
		{
			// One timestamp is shared by every reception written in this pass.
			Date timestamp = Time.now();
			Warehouse warehouse = null;
			for ( int i = 0 ; i < mPendingOrderItemAdapter.getCount() ; i++ )
			{
				PendingOrderItem item = mPendingOrderItemAdapter.getItem( i );
				if ( item != null )
				{
					TransactionRegistration reception = new TransactionRegistration();
					reception.setId( UUID.randomUUID() );
					reception.type = "Reception";
					reception.article = item.article;
					reception.orderid = item.orderid;
					reception.supplier = item.supplier;
					// The warehouse looked up last is reused while consecutive lines share its
					// code, compared ignoring case. A failed lookup leaves it null, so the next
					// line queries again.
					if ( warehouse == null || ( item.warehouse.getExternalcode() != null && !warehouse.getExternalcode().equalsIgnoreCase( item.warehouse.getExternalcode() ) ) )
						warehouse = NemoApplication.dbHelper.getWarehouseByExternalCode( item.warehouse.getExternalcode() );
					// The stored warehouse is used only when its code really matches the line's
					// code; otherwise the line's own warehouse data is kept.
					if ( warehouse != null && warehouse.getExternalcode().equalsIgnoreCase( item.warehouse.getExternalcode() ) )
						reception.warehousein = new LogisticsWarehouse( warehouse );
					else
						reception.warehousein = item.warehouse;

					if ( reception.warehousein.type == null )
						reception.warehousein.type = "vehicle";
					reception.timestamp = timestamp;

					//check amounts
					if ( item.deliveredamount != null && item.deliveredamount.compareTo( item.amount ) != 0 )
					{
						reception.amount = item.deliveredamount;
						NotDelivered notDelivered = new NotDelivered();
						notDelivered.article = reception.article;
						notDelivered.amount = item.amount;
						notDelivered.deliveredamount = reception.amount;
						notDelivered.orderid = item.orderid;
						notDelivered.supplier = item.supplier;
						notDelivered.warehouse = new Warehouse( item.warehouse );
						if ( NemoApplication.getSettings().missingReceptionEmail() )
						{
							notDelivered.setDirty( true );
							NemoApplication.dbHelper.replaceObject( notDelivered );
						}

						Note note = new Note();
						note.text = notDelivered.createSendText( getContext() ).text;
						note.source = "Logistics";
						note.category = "purchaseorderline";
						note.section = "purchaseorders";
						note.object = item.orderid + "|" + reception.article.externalcode;
						note.timestamp = Time.now();
						note.userid = Utils.username;
						note.setDirty( true );
						NemoApplication.dbHelper.replaceObject( note );
					}
					else
						reception.amount = item.amount;

					// Both sides are lower-cased, so article and warehouse codes match regardless
					// of case.
					List<Inventory> inventories = NemoApplication.dbHelper
							.getAllObjects( Inventory.class, "lower(article) = ? AND lower(warehouse) = ?",
									new String[]{reception.article.externalcode.toLowerCase(), reception.warehousein.getExternalcode().toLowerCase()} );
					// With no inventory row, the line's own location, if any, goes on the
					// reception.
					if ( inventories.isEmpty() )
					{
						if ( item.warehouse.warehouselocation != null )
							reception.warehousein.warehouselocation = item.warehouse.warehouselocation;
					}
					else
					{
						//check if this is the proper warehouse location
						for ( Inventory inventory : inventories )
						{
							// Each inventory row whose location matches the line's location is
							// updated, where matching means both have no location or both have the
							// same code ignoring case. Its pending orders with this order id get
							// the booked amount, and the row is saved. If several rows match, the
							// reception keeps the last one's location.
							if ( ( inventory.warehouse.warehouselocation != null && item.warehouse.warehouselocation != null &&
									inventory.warehouse.warehouselocation.externalcode.equalsIgnoreCase( item.warehouse.warehouselocation.externalcode ) )
									|| ( inventory.warehouse.warehouselocation == null && item.warehouse.warehouselocation == null ) )
							{
								for ( PendingOrder order : inventory.pendingorders )
								{
									if ( order.orderid != null && order.orderid.equals( reception.orderid ) )
										order.setDeliveredAmount( reception.amount );
								}

								reception.warehousein.warehouselocation = inventory.warehouse.warehouselocation;
								//just update the receptions amount
								NemoApplication.dbHelper.replaceObject( inventory );
							}
						}
					}

					// Marked dirty before saving, like the other records written here.
					reception.setDirty( true );
					NemoApplication.dbHelper.replaceObject( reception );
				}
			}
		}
		// Returns true on every path, including when no adapter exists yet.
		return true;
	}

	/**
	 * A null orderDelivery is stored as false, so the order view is the default.
	 */
	public static BaseFragment newInstance( UUID warehouseid, String orderid, Boolean orderDelivery )
	{
		final PendingOrderItemFragment fragment = new PendingOrderItemFragment();
		Bundle args = new Bundle();
		args.putSerializable( WAREHOUSEID, warehouseid );
		args.putSerializable( ORDERID, orderid );
		args.putBoolean( ORDERDELIVERY,  orderDelivery != null ? orderDelivery : false );
		fragment.setArguments( args );
		return fragment;
	}
}
