package com.mivalin.nemofive.fragments;

import adapters.OpeningTimesAdapter;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import businessobjects.MAS.MASCustomer;
import businessobjects.MDS.OpeningTime;
import businessobjects.MDS.Settings.VisitingHoursDays;
import businessobjects.MDS.Translation;
import businessobjects.MDS.VisitingHours;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.dialogs.Dialogs;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import views.CheckBoxView;
import views.EditTime;

/**
 * Edits the visiting hours of the customer whose id is passed in the arguments. The form keeps
 * each weekday in at most one opening time: days already used by other entries are disabled, and
 * new entries start without them.
 */
public class VisitingHoursFragment extends BaseEditFragment {
    //region Private Attribs

    static private final String CUSTOMERID = "customerid";
    private MASCustomer mCustomer;

    private OpeningTimesAdapter mOpeningTimesAdapter;
    private OpeningTime mOpeningTime;
    private FrameLayout mFrameLayout;
    //endregion

    //region Init

    /**
     * Creación del Fragmento.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NewRelic.setInteractionName("VisitingHoursFragment");
    }

    /**
     * Inicialización del Fragmento. Se identifican todos los controles necesarios.
     */
    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mTitle = Translation.Translate(inflater.getContext(), R.string.visitinghours);

        // Every view is built inside this container, so onConfigurationChanged can replace its
        // content without replacing the fragment's root view.
        mFrameLayout = new FrameLayout(inflater.getContext());

        //Obtención del Cliente desde los parámetros externos del fragmento.
        UUID customerId = null;
        // With no arguments or no id, mCustomer stays null and createView leaves the list and
        // buttons unwired.
        if(getArguments()!=null) customerId = (UUID) getArguments().getSerializable(CUSTOMERID);

        if (customerId != null)
            mCustomer = NemoApplication.dbHelper.getMASObject(customerId, MASCustomer.class);

        createView(inflater);

        return mFrameLayout;
    }

    /**
     * Se destruye la vista.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mFrameLayout = null;
    }

    /**
     * Generación de la vista.
     */
    private void createView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.openinghours, mFrameLayout, false);

        //Identificación de controles en la vista.
        ListView list = view.findViewById(R.id.list_openingtimes);

        // Must be added before the refresh below, which looks up the list, form and buttons
        // through mFrameLayout.
        mFrameLayout.addView(view);

        //Carga del listado de horarios.
        if (mCustomer != null) {
            //Definición de eventos de Clic.
            list.setOnItemClickListener(openingTimeSelected);
            list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            // Passing mOpeningTime reselects the entry that was being edited after a rebuild. The
            // showAdd flag makes a customer with no opening times start with a new one added.
            refreshOpeningTimesList(mOpeningTime, true);

            //Configuración de los TimePicker.
            //Se definen los intervalos de los TimePicker
            final int visitingHoursInterval = NemoApplication.getSettings().visitingHoursInterval();
            ((EditTime) view.findViewById(R.id.start)).setInterval(visitingHoursInterval);
            ((EditTime) view.findViewById(R.id.finish)).setInterval(visitingHoursInterval);

            //Botones
            view.findViewById(R.id.discloseimage_add).setOnClickListener(onClick);
            view.findViewById(R.id.saveButton).setOnClickListener(onClick);
            view.findViewById(R.id.deleteButton).setOnClickListener(onClick);
        }
    }

    //endregion

    //region Refresh view

    /**
     * Refrescan la lista de horarios.
     */
    private void refreshOpeningTimesList(OpeningTime openingTime, boolean showAdd) {
        //Se obtiene el listado de horarios
        ListView listOpeningTimes = mFrameLayout.findViewById(R.id.list_openingtimes);

        // Sorting a copy leaves the customer's own list in its original order. The adapter and the
        // selection indexes both refer to this sorted copy.
        List<OpeningTime> listOpeningTimesDS = new ArrayList<>();
        //Antes de presentar el listado de horarios, se actualizan.
        if (mCustomer.visitinghours != null)
            listOpeningTimesDS.addAll(mCustomer.visitinghours.openingtimes);

        //Se ordenan y cargan los horarios en el listado
        Collections.sort(listOpeningTimesDS);
        // A new adapter is built on every refresh, and item clicks read from the current one, so
        // positions match the sorted copy.
        listOpeningTimes.setAdapter(mOpeningTimesAdapter = new OpeningTimesAdapter(getActivity(), listOpeningTimesDS));

        //Si el horario que se carga previamente coincide con el que el usuario ha seleccionado previamente
        //se vuelve a seleccionar (y así se refrezca el estado del mismo, se verá si ha añadido
        //más días por ejemplo).
        if (openingTime != null && listOpeningTimesDS.contains(openingTime)) {
            // Uses OpeningTime.equals to find the entry that was selected before.
            listOpeningTimes.setSelection(listOpeningTimesDS.indexOf(openingTime));
            selectOpeningTime(openingTime);
            listOpeningTimes.setItemChecked(listOpeningTimesDS.indexOf(openingTime), true);
        } else if (!listOpeningTimesDS.isEmpty()){
            //En caso que el usuario no haya seleccionado todavía ningún horario se
            //selecciona por defecto el primero.
            listOpeningTimes.setSelection(0);
            selectOpeningTime(listOpeningTimesDS.get(0));
            listOpeningTimes.setItemChecked(0, true);
        } else {
            // initNewOpeningTime refreshes with showAdd false, so adding a new entry cannot
            // trigger another automatic add.
            if (showAdd) {
                //Si no hay ningún horario actualmente se añade uno automáticamente.
                initNewOpeningTime();
            } else {
                //Si no queremos que se añada uno automáticamente seleccionamos "null".
                selectOpeningTime(null);
            }
        }
    }
    //endregion

    //region COMPONENT EVENTS

    /**
     * Definición de eventos de clic: el botón "Añadir" en forma de imagen, el botón de guardar
     * y el botón de borrar.
     */
    private final View.OnClickListener onClick = new View.OnClickListener() {
        public void onClick(View v) {
            // Adding first saves the current entry. If that entry fails validation, nothing is
            // added. With nothing selected the save returns true, so the add goes ahead.
            if (v.getId() == R.id.discloseimage_add) if (saveOpeningTime()) initNewOpeningTime();
            if (v.getId() == R.id.saveButton) if (saveOpeningTime()) goBack();
            if (v.getId() == R.id.deleteButton) deleteOpeningTime();
        }
    };

    /**
     * Definición del evento de selección de uno de los horarios.
     */
    private final AdapterView.OnItemClickListener openingTimeSelected = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> a, View v, int position, long id) {
            v.setSelected(true);
            selectOpeningTime(mOpeningTimesAdapter.getItem(position));
        }
    };
    //endregion

    //region Form Events (Add, Delete, Save)

    /**
     * Añade un nuevo horario nuevo al listado. Se basa en los horarios ya existentes así como
     * en la configuración para "marcar" o "desmarcar" (dependiendo de si está disponible
     * o no) los días en que este horario puede establecerse.
     */
    private void initNewOpeningTime() {
        //Se inicializa un horario nuevo.
        OpeningTime openingTime = new OpeningTime();

        //Genera y personaliza la configuración semanal dependiendo de la configuración guardada.
        VisitingHoursDays visitingHoursDays = NemoApplication.getSettings().visitingHoursDays();
        // The new entry starts from the default days in the settings. Any day already used by an
        // existing entry is then cleared. Example: defaults Monday to Friday, existing entry on
        // Monday and Tuesday, so the new entry gets Wednesday to Friday.
        openingTime.repetition.monday = Boolean.TRUE.equals(visitingHoursDays.monday);
        openingTime.repetition.tuesday = Boolean.TRUE.equals(visitingHoursDays.tuesday);
        openingTime.repetition.wednesday = Boolean.TRUE.equals(visitingHoursDays.wednesday);
        openingTime.repetition.thursday = Boolean.TRUE.equals(visitingHoursDays.thursday);
        openingTime.repetition.friday = Boolean.TRUE.equals(visitingHoursDays.friday);
        openingTime.repetition.saturday = Boolean.TRUE.equals(visitingHoursDays.saturday);
        openingTime.repetition.sunday = Boolean.TRUE.equals(visitingHoursDays.sunday);

        //Se recorren los horarios existentes para ver si ya hay algún día de la semana "marcado".
        if (mCustomer.visitinghours == null) {
            mCustomer.visitinghours = new VisitingHours();
        } else
            for (OpeningTime ot : mCustomer.visitinghours.openingtimes) {
                if (ot.repetition.monday) openingTime.repetition.monday = false;
                if (ot.repetition.tuesday) openingTime.repetition.tuesday = false;
                if (ot.repetition.wednesday) openingTime.repetition.wednesday = false;
                if (ot.repetition.thursday) openingTime.repetition.thursday = false;
                if (ot.repetition.friday) openingTime.repetition.friday = false;
                if (ot.repetition.saturday) openingTime.repetition.saturday = false;
                if (ot.repetition.sunday) openingTime.repetition.sunday = false;
        }

        mCustomer.visitinghours.openingtimes.add(openingTime);

        // The refresh makes the new entry mOpeningTime and fills the form from it. The save below
        // copies the form back into the entry and stores it without validation, so it exists and
        // can be deleted.
        refreshOpeningTimesList(openingTime, false);

        //guardar para luego poder borrar
        saveOpeningTime(true);
    }

    /**
     * Borra un horario existente.
     */
    private void deleteOpeningTime() {
        if (mCustomer.visitinghours != null && mOpeningTime != null) {
            if (mCustomer.visitinghours.openingtimes.remove(mOpeningTime)) {
                // Se guarda el cliente.
                mCustomer._dirtyopeningtimes = true;
                // Removing the last entry drops the whole visiting hours object before the
                // customer is stored.
                if (mCustomer.visitinghours.openingtimes.isEmpty()) mCustomer.visitinghours = null;
                NemoApplication.dbHelper.replaceObject(mCustomer);

                // Selects the first remaining entry. If none remain, the form is hidden and no new
                // entry is added.
                refreshOpeningTimesList(null, false);
            }
        }
    }

    /**
     * Guarda el horario con sus opciones de días.
     */
    private boolean saveOpeningTime() {
        //Se comprueba que exista algún horario seleccionado
        if (mOpeningTime == null) return true;
        //Se comprueba que la hora de inicio sea inferior a la hora de finalización.
        Calendar start = Calendar.getInstance();
        // Checks the form only. Returns true when nothing is selected, and false after showing a
        // warning.
        Calendar finish = Calendar.getInstance();

        //Si la fecha de inicio es más reciente que la de finalización se muestra un error advirtiendo
        //la necesidad de armonizar los horarios.
        String datesWarning = null;
        // A missing start or finish time gives the required-fields warning.
        if (((EditTime)mFrameLayout.findViewById(R.id.start)).getTime() == null)
            datesWarning = Translation.Translate("required_fields_warning");
        if (((EditTime)mFrameLayout.findViewById(R.id.finish)).getTime() == null)
            datesWarning = Translation.Translate("required_fields_warning");
        if (datesWarning == null) {
            start.setTime(((EditTime) mFrameLayout.findViewById(R.id.start)).getTime());
            finish.setTime(((EditTime) mFrameLayout.findViewById(R.id.finish)).getTime());
            //Sólo interesan (de hecho, en el TimePicker no hay fecha, sólo horario) las horas.
            start.set(2001, Calendar.FEBRUARY, 1);
            finish.set(2001, Calendar.FEBRUARY, 1);
            if (start.compareTo(finish) >= 0)
                datesWarning = Translation.Translate("start_after_finish");
        }

        //Se comprueba que se haya elegido al menos un día de la semana.
        boolean anyDayChecked = false;
        for (int nday = 1; nday < 8; nday++)
            if (getCheckBoxDay(nday).isChecked()) anyDayChecked = true;
        // This check runs last, so a missing day replaces any time warning and only one message is
        // shown.
        if (!anyDayChecked) datesWarning = Translation.Translate("select_day");

        if (datesWarning == null) {
            saveOpeningTime(true);
            return true;
        } else
            if (getContext() != null)
                Dialogs.Alert(getContext(), Translation.Translate(getContext(), R.string.warning), datesWarning, Translation.Translate(getContext(), R.string.ok), null);

        return false;
    }

    /**
     * Guarda el horario con sus opciones de días.
     * @param reloadList Si se debe recargar el listado de horarios, es decir, si existe algún cambio es necesario.
     */
    private void saveOpeningTime(boolean reloadList) {

        // When true, the entry is made part of the customer's list, then stored and the list is
        // reloaded. When false, only the form values are copied into mOpeningTime in memory.
        // Callers must ensure mOpeningTime is not null.
        if (reloadList) {
            //Inicialización forzosa de los horarios.
            if (mCustomer.visitinghours == null) {
                mCustomer.visitinghours = new VisitingHours();
                mCustomer.visitinghours.openingtimes = new ArrayList<>();
            }

            //Adición del horario nuevo al total de horarios.
            if (!mCustomer.visitinghours.openingtimes.contains(mOpeningTime))
                mCustomer.visitinghours.openingtimes.add(mOpeningTime);
        }

        //Se actualizan las opciones de días de la semana del horario.
        for (int nday = 1; nday < 8; nday++) {
            // Day numbers follow getCheckBoxDay, where 1 is Monday and 7 is Sunday.
            mOpeningTime.repetition.setDay(nday, getCheckBoxDay(nday).isChecked());
        }

        //Se guardan las horas de inicio y finalización en el Horario.
        mOpeningTime.start = ((EditTime) mFrameLayout.findViewById(R.id.start)).getTime();
        // Times are stored as the form holds them, even if null. Only the no-argument overload
        // validates them.
        mOpeningTime.finish = ((EditTime) mFrameLayout.findViewById(R.id.finish)).getTime();

        if (reloadList) {
            mCustomer._dirtyopeningtimes = true;
            NemoApplication.dbHelper.replaceObject(mCustomer);

            // Reloading reselects the entry after sorting again, since its start time may have
            // changed its position.
            refreshOpeningTimesList(mOpeningTime, false);
        }
    }

    //endregion

    //region Helper functos

    /**
     * Selecciona el horario elegido por el usuario, deshabilita los días ya existentes
     * en otros horarios y se "rellena" el formulario para su edición.
     * @param openingTime Horario seleccionado, o null si no hay ninguno.
     */
    private void selectOpeningTime(OpeningTime openingTime) {
        mOpeningTime = openingTime;

        // INVISIBLE keeps the layout space. fillForm(null) changes nothing, so the hidden form
        // keeps its last values.
        mFrameLayout.findViewById(R.id.form).setVisibility(openingTime == null ?  View.INVISIBLE : View.VISIBLE);
        mFrameLayout.findViewById(R.id.saveButton).setVisibility(openingTime == null ?  View.INVISIBLE : View.VISIBLE);
        mFrameLayout.findViewById(R.id.deleteButton).setVisibility(openingTime == null ?  View.INVISIBLE : View.VISIBLE);

        fillForm(openingTime);

    }

    /**
     * Devuelve la instancia del Checkbox dependiendo del día de la semana.
     * @param nday Día de la semana (número 1-7).
     * @return Instancia del Checkbox correspondiente.
     */
    private CheckBoxView getCheckBoxDay(int nday) {
        // 1 is Monday and 7 is Sunday, unlike Calendar.DAY_OF_WEEK, where Sunday is 1. Any value
        // outside 1 to 6, including 0, returns Sunday.
        switch (nday) {
            case 1:
                return mFrameLayout.findViewById(R.id.monday);
            case 2:
                return mFrameLayout.findViewById(R.id.tuesday);
            case 3:
                return mFrameLayout.findViewById(R.id.wednesday);
            case 4:
                return mFrameLayout.findViewById(R.id.thursday);
            case 5:
                return mFrameLayout.findViewById(R.id.friday);
            case 6:
                return mFrameLayout.findViewById(R.id.saturday);
            default: //case 7
                return mFrameLayout.findViewById(R.id.sunday);
        }
    }

    /**
     * Rellena el formulario con la información del horario editado.
     * @param openingTime Horario seleccionado por el usuario.
     */
    private void fillForm(OpeningTime openingTime) {
        if (openingTime!=null) {

            //Bucle de todos los horarios para deshabilitar los días de la semana que ya han sido
            //seleccionados previamente para otros horarios.
            for (int nday = 1; nday < 8; nday++) getCheckBoxDay(nday).setEnabled(true);

            // All days are enabled first. Then any day claimed by a different entry, compared with
            // equals, is disabled, so it cannot be checked here too.
            if (mCustomer.visitinghours != null) {

                for (OpeningTime ot : mCustomer.visitinghours.openingtimes) {
                    for (int nday = 1; nday < 8; nday++)
                        if (!ot.equals(openingTime) &&
                                ot.repetition != null && ot.repetition.getDay(nday)) getCheckBoxDay(nday).setEnabled(false);
                }
            }

            //Rellena el formulario con los días elegidos para este horario específico.
            for (int nday = 1; nday < 8; nday++)
                getCheckBoxDay(nday).setChecked(openingTime.repetition != null && openingTime.repetition.getDay(nday));

            //TimePicker
            ((EditTime) mFrameLayout.findViewById(R.id.start)).setTime(openingTime.start);
            ((EditTime) mFrameLayout.findViewById(R.id.finish)).setTime(openingTime.finish);
        }
    }
    //endregion

    //region OVERRIDES

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The inflater is taken from the container's context before its children are removed.
        LayoutInflater inflater = (LayoutInflater) mFrameLayout.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Keeps unsaved form edits in the entry in memory, without storing them, so the rebuilt
        // form shows them again.
        if (mOpeningTime != null) saveOpeningTime(false);

        // Se eliminan todas las vistas
        mFrameLayout.removeAllViews();

        // Regeneramos con la configuración nueva
        createView(inflater);

        // Rellenamos los datos ya introducidos en la configuración anterior
        fillForm(mOpeningTime);
    }
    //endregion

    //region NEWINSTANCE

    static public BaseFragment newInstance(UUID customerId) {
        VisitingHoursFragment fragment = new VisitingHoursFragment();

        Bundle args = new Bundle();
        // Read back in onCreateView with getSerializable under the same key.
        args.putSerializable(CUSTOMERID, customerId);
        fragment.setArguments(args);

        return fragment;
    }
    //endregion
}
