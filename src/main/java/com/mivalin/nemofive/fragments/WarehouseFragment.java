package com.mivalin.nemofive.fragments;

import adapters.WarehouseAdapter;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import businessobjects.MAS.OwnWarehouse;
import businessobjects.MDS.Translation;
import businessobjects.MDS.Warehouse;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;

import java.util.Collections;
import java.util.List;

import views.ClearEditText;

/**
 * Muestra el listado de almacenes que se encuentran disponibles. Este fragmento puede ser llamado de
 * manera externa desde los menús en forma de opción y de manera interna para personalizar qué tipo de
 * transacción se debe elaborar posteriormente.
 */
public class WarehouseFragment extends BaseFragment {
    //region Private attribs.

    static private final String TRANSACTIONTYPE = "TRANSACTIONTYPE";

    private WarehouseAdapter mWarehouseAdapter;
    /**
     * Null when the fragment is opened from the menu rather than for a transaction type.
     */
    private String mTransactionType = null;

    //endregion

    //region Init

    /**
     * Creación del Fragmento.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Se establece el nombre de la interacción para NewRelic.
        NewRelic.setInteractionName("WarehouseFragment");

    }

    /**
     * Inicialización del Fragmento.
     */
    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (getArguments() != null && getArguments().getString(TRANSACTIONTYPE) != null)
            mTransactionType = getArguments().getString(TRANSACTIONTYPE);

        // The "warehouse to" title is used only for transfers when the transferfrom setting is on.
        // All other cases use the plain title.
        if (mTransactionType != null && mTransactionType.equals("Transfer")
                && NemoApplication.getSettings().transferfrom())
            mTitle = Translation.Translate(inflater.getContext(), R.string.warehouseto);
        else mTitle = Translation.Translate(inflater.getContext(), R.string.warehouse);

        final View view = inflater.inflate(R.layout.warehouselist, container, false);

        List warehouse = NemoApplication.dbHelper.getAllObjects(Warehouse.class, null, null);

        //Se marca como activo el almacén propio.
        OwnWarehouse ownWarehouse = NemoApplication.dbHelper.getOwnWarehouse();
        // Only the first warehouse whose external code matches the own warehouse's id, ignoring
        // case, is flagged. The flag is set on the loaded objects and is not stored here.
        if (ownWarehouse != null) {
            for (Object o : warehouse) {
                Warehouse w = (Warehouse) o;
                if (w!=null && w.getExternalcode()!=null && w.getExternalcode().equalsIgnoreCase(ownWarehouse.getExternalwarehouseid())) {
                    w.active = true;
                    break;
                }
            }
        }

        // Sorting happens after the flag is set, so the adapter receives the final objects in
        // their final order.
        Collections.sort(warehouse);

        mWarehouseAdapter = new WarehouseAdapter(getActivity(), warehouse);
        ListView list = view.findViewById(R.id.list_warehouse);

        list.setOnItemClickListener(WarehouseSelected);
        list.setAdapter(mWarehouseAdapter);

        ClearEditText filter = view.findViewById(R.id.edittext_filter);
        filter.addTextChangedListener(filterChange);

        return view;
    }

    //endregion

    //region Componentes Events

    /**
     * Se filtra el listado de almacenes disponibles de acuerdo con el texto introducido
     * en el filtro.
     */
    private final TextWatcher filterChange = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The filter runs on every text change. It is skipped if the adapter has not been
            // created yet.
            if (mWarehouseAdapter != null) mWarehouseAdapter.getFilter().filter(s.toString());
        }
    };

    /**
     * Configuración del evento cuando un almacén es seleccionado.
     * <p>
     * Se continúa según el tipo de transacción y el almacén desde el que se quiere operar.
     */
    private final AdapterView.OnItemClickListener WarehouseSelected = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> a, View v, int position, long id) {
            v.setSelected(true);
            // The position is resolved through the adapter, which is what the filter acts on, not
            // through the list loaded in onCreateView.
            Warehouse warehouse = mWarehouseAdapter.getItem(position);

            //Validación y selección del tipo de transacción y del almacén elegido.
            if (getActivity() != null && warehouse != null && warehouse.getExternalcode() != null) {

                //Si viene de Recepciones -> transacción pendiente primero.
                if (mTransactionType != null && mTransactionType.equals("Reception")) {
                    //Envía a transacción pendiente.
                    ((MainActivity) getActivity()).showFragment(
                            PendingOrderFragment.newInstance(warehouse.getId()));
                }
                //otros casos que traen TRANSACTIONTYPE -> listado de transferencias.
                else if (mTransactionType != null) {

                    // The transactionList setting decides whether to show the transactions list or
                    // to open a new document directly.
                    if (NemoApplication.getSettings().transactionList()) {
                        //Se envía al listado, con id de almacén y tipo de transacción.
                        ((MainActivity) getActivity()).showFragment(
                                TransactionsFragment.newInstance(warehouse.getId(), mTransactionType, true));
                    } else {
                        //Sin listado, se envía directamente a crear nuevo albarán
                        ((MainActivity) getActivity()).showFragment(ArticleTabPager.newInstance(mTransactionType, warehouse.getId()));
                    }
                }
                //otros casos que NO traen TRANSACTIONTYPE -> listado de transacciones del almacén.
                else{
                    ((MainActivity) getActivity()).showFragment(TransactionsFragment.newInstance(warehouse.getId()));
                }
            }
        }
    };

    //endregion

    //region NEWINSTANCE

    static public BaseFragment newInstance(String transactionType) {
        WarehouseFragment fragment = new WarehouseFragment();

        // A null type leaves the arguments unset, so onCreateView keeps mTransactionType null and
        // opens the warehouse's transactions on selection.
        if (transactionType != null) {
            Bundle args = new Bundle();
            args.putString(TRANSACTIONTYPE, transactionType);
            fragment.setArguments(args);
        }

        return fragment;
    }

    //endregion
}
