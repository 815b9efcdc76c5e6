/*
 * Looks up code lists and declares the contract for objects that write themselves to SQLite.
 * getCodes loads every code of a type, then filters the list in memory by company and task type.
 * getCodeCount can skip that load when neither filter is given and count in the database instead.
 */
package businessobjects.MAS;

import android.database.sqlite.SQLiteStatement;

import businessobjects.MDS.MDSSimpleCodeType;
import businessobjects.Utils;

import com.mivalin.nemofive.NemoApplication;

import helpers.Predicate;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MAS {
    /**
     * Implementers supply SQL text from getQuery and fill its placeholders in bindStatement, so
     * both must agree on placeholder count and order for the current deleted state.
     */
    public interface IMASObject{
        String getQuery();
        SQLiteStatement bindStatement(SQLiteStatement statement);
        UUID getId();
        void setId(UUID guid);
        boolean isDeleted();
        void setDeleted(boolean deleted);
    }

    public static <T extends MDSSimpleCodeType> List<T> getCodes(Class<T> clazz, String companyid, String tasktypecodeid)
    {
        // Codes kept in the shared "codes" table are read by their sync path; any other type is
        // loaded whole from its own table with no selection.
        String table = Utils.getMASObjectTable(clazz);
        String path = Utils.getSyncPath(clazz);
        List<T> codes = null;
        if(table.equals("codes")) {
            codes = NemoApplication.dbHelper.fetchAllCodes(clazz, path);
        }else{
            codes = NemoApplication.dbHelper.getAllObjects(clazz, null, null, null);
        }
        codes = filterByCompanyAndTaskType(codes, companyid, tasktypecodeid); // filter by company and tasktype
        return codes;
    }

    /**
     * Returns the input list itself when both ids are null, otherwise a new list. Example:
     * companyid "A", no task type, allowNull on: a code with an empty company is kept and a code
     * of company "B" is dropped.
     */
    public static <T extends MDSSimpleCodeType> List<T> filterByCompanyAndTaskType(List<T> codes, String companyid, String tasktypecodeid){
        // When set, codes with no company or no task type pass a filter that names one.
        boolean allowNull = NemoApplication.getSettings().masterdataAllowNull();
        if(companyid != null || tasktypecodeid != null) {
            Predicate.IPredicate predicate = (Predicate.IPredicate<MDSSimpleCodeType>) code -> {
                        if(companyid != null){
                            if(!code.belongsToCompany(companyid) &&
                               !(allowNull && code.hasEmptyCompany())){
                                return false;
                            }
                        }
                        if(tasktypecodeid != null){
                            return code.hasTaskType(tasktypecodeid) ||
                                   (allowNull && code.hasEmptyTaskType());
                        }
                        return true;
                    };
            codes = new ArrayList<>(Predicate.filter(codes, predicate)); // convert IList to list
        }
        return codes;
    }

    /**
     * With a filter the count is the size of the filtered list, which loads every code; without
     * one the database counts by sync path.
     */
    public static <T extends MDSSimpleCodeType> int getCodeCount(Class<T> clazz, String companyid, String tasktypecodeid){
        NemoApplication.getSettings().masterdataAllowNull();
        if(companyid != null || tasktypecodeid != null) {
            List<T> codes = getCodes(clazz, companyid, tasktypecodeid);
            return codes.size();
        }
        return NemoApplication.dbHelper.countAllCodes(Utils.getSyncPath(clazz));
    }
}
