/*
 * Models one form field that is filled from server JSON, stored through ORMLite in the FormField
 * table and passed between Android components as a Parcelable. newInstance and parseJsonArray
 * build flat fields, and FormTree then links them, giving each root (parentId 0) an array of its
 * direct children. A field's option list comes from its fixedValues JSON text or, when that is
 * null, from its children's names. selectValue and setChecked write the user's choice back into
 * value. Children live only in memory: they are neither database columns nor written to the
 * parcel.
 */
package com.TalraNo.Model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseBooleanArray;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = FormField.TABLE_NAME)
public final class FormField implements Parcelable {
    /**
     * Rebuilds fields through the Parcel constructor, so the read order there must match
     * writeToParcel.
     */
    public static final Parcelable.Creator<FormField> CREATOR = new Parcelable.Creator<FormField>() {
        public FormField createFromParcel(Parcel in) {
            return new FormField(in);
        }

        public FormField[] newArray(int size) {
            return new FormField[size];
        }
    };

    public static final String TAG = "FormField(!@#)";
    public static final String TABLE_NAME = "FormField";
    public static final String ID_COLUMN_NAME = "_id";
    public static final String TYPE_COLUMN_NAME = "type";
    public static final String PARENT_ID_COLUMN_NAME = "parentId";
    public static final String IS_DEFAULT_COLUMN_NAME = "isDefault";
    public static final String IS_REQUIRED_COLUMN_NAME = "isRequired";
    public static final String NAME_COLUMN_NAME = "name";
    public static final String FIXED_VALUES_COLUMN_NAME = "fixedValues";
    public static final String VALUE_COLUMN_NAME = "value";

    @DatabaseField(columnName = ID_COLUMN_NAME, id = true)
    private int id;
    @DatabaseField
    private String type;
    @DatabaseField
    private int parentId;
    @DatabaseField
    private boolean isDefault;
    @DatabaseField
    private boolean isRequired;
    @DatabaseField
    private String name;
    @DatabaseField
    private String fixedValues;
    @DatabaseField
    private String value;

    /**
     * Direct children, set by FormTree or copied by set; null when none were found. Not a database
     * column and not parceled.
     */
    private FormField[] childs;

    public FormField() { }

    @Override
    public String toString() {
        return "FormField{" +
                "id=" + id +
                ", type='" + type + '\'' +
                ", parentId=" + parentId +
                ", isDefault=" + isDefault +
                ", isRequired=" + isRequired +
                ", name='" + name + '\'' +
                ", fixedValues='" + fixedValues + '\'' +
                ", value='" + value + '\'' +
                '}';
    }

    public FormField[] getChilds() {
        return childs;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public boolean isRequired() {
        return isRequired;
    }

    public void setRequired(boolean required) {
        isRequired = required;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFixedValues() {
        return fixedValues;
    }

    public void setFixedValues(String fixedValues) {
        this.fixedValues = fixedValues;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Returns the option labels. When fixedValues is set it must be JSON array text, e.g.
     * ["red","blue"] gives {"red", "blue"}, and any parse failure yields an empty array instead of
     * an exception. When fixedValues is null, the labels are the children's names in child order,
     * so childs must have been set.
     */
    public String[] getFixedValuesAsArray() {
        String[] ret;

        if (fixedValues != null) {
            JSONArray arr;
            try {
                arr = new JSONArray(this.fixedValues);

            } catch (JSONException e) {
                ret = new String[0];
                return ret;
            }
            ret = new String[arr.length()];
            for (int i = 0; i < arr.length(); i++) {
                try {
                    ret[i] = arr.getString(i);
                } catch (JSONException e) {
                    ret = new String[0];
                    return ret;
                }
            }
        } else {
            ret = new String[this.childs.length];
            for (int i = 0; i < this.childs.length; i++) {
                ret[i] = this.childs[i].name;
            }
        }

        return ret;
    }

    /**
     * For SELECT fields only. An optional field gets the given placeholder prepended, so options
     * {a, b} with placeholder "-" become {"-", a, b} and each real option's index shifts up by
     * one. Required fields get the plain list.
     */
    public String[] getFixedValuesAsArray(String not_selected_item_title) {
        if (!isTypeSelect())
            throw new RuntimeException("FormFiled.getFixedValuesAsArray(String ) only for type SELECT ");

        String[] fixValues = getFixedValuesAsArray();

        if (!isRequired) {
            String[] tmp = new String[fixValues.length + 1];
            tmp[0] = not_selected_item_title;
            System.arraycopy(fixValues, 0, tmp, 1, fixValues.length);
            fixValues = tmp;
        }

        return fixValues;
    }

    public FormField[] copyOfChilds() {
        // Shallow copy: a new array holding the same child objects.
        return this.childs == null ? null : Arrays.copyOf(this.childs, this.childs.length);
    }

    /**
     * Unlike getFixedValuesAsArray, returns null rather than an empty array when there are no
     * children.
     */
    public String[] getChildsNames() {
        String[] ret;
        if (this.childs == null) {
            ret = null;
        } else {
            ret = new String[this.childs.length];
            for (int i = 0; i < this.childs.length; i++) {
                ret[i] = this.childs[i].getName();
            }
        }
        return ret;
    }

    public int getChildsCount() {
        return this.childs == null ? 0 : this.childs.length;
    }

    /**
     * Reads a child's value, which setChecked sets to the child's name when checked and to null
     * otherwise.
     */
    public String getChildValueAt(int ind) {
        return this.childs[ind].value;
    }

    /**
     * Copies every field from f. The children array is copied, but the child objects are shared
     * with f.
     */
    public void set(FormField f) {
        type = f.type;
        id = f.id;
        parentId = f.parentId;
        isDefault = f.isDefault;
        isRequired = f.isRequired;
        name = f.name;
        fixedValues = f.fixedValues;
        value = f.value;
        childs = f.copyOfChilds();
    }

    //for Parcelable
    public FormField(Parcel src) {
        // Field order mirrors writeToParcel; booleans travel as ints, with nonzero meaning true.
        id = src.readInt();
        type = src.readString();
        parentId = src.readInt();
        isDefault = src.readInt() != 0;
        isRequired = src.readInt() != 0;
        name = src.readString();
        fixedValues = src.readString();
        value = src.readString();
    }

    //for Parcelable
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(type);
        dest.writeInt(parentId);
        dest.writeInt(isDefault ? 1 : 0);
        dest.writeInt(isRequired ? 1 : 0);
        dest.writeString(name);
        dest.writeString(fixedValues);
        dest.writeString(value);
    }

    //for Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * For CHECKBOX_LIST fields. The array is indexed by child position, and positions missing from
     * it count as unchecked. Each checked child gets its own name as value and each unchecked one
     * gets null. This field's value becomes the checked names joined by ", ": for children A, B, C
     * with positions 0 and 2 checked, value is "A, C", and with none checked it is null.
     */
    public void setChecked(SparseBooleanArray array) {
        if (!isTypeCheckboxList())
            throw new RuntimeException("FormFiled.setChecked only for type CHECKBOX_LIST");

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < childs.length; i++) {
            boolean bval = array.get(i);

            if (bval) {
                childs[i].setValue(childs[i].getName());
                sb.append(childs[i].getName()).append(", ");
            } else {
                childs[i].setValue(null);
            }
        }

        // Drops the trailing ", " left after the last appended name.
        if (sb.length() >= 2)
            sb.deleteCharAt(sb.length() - 1).deleteCharAt(sb.length() - 1);

        this.value = sb.length() > 0 ? sb.toString() : null;
    }

    /**
     * Same result as setChecked(SparseBooleanArray), but the state comes from the children
     * themselves: a child counts as checked when its value is non-null, and that value is then
     * normalised to its name.
     */
    public void setChecked() {
        if (!isTypeCheckboxList())
            throw new RuntimeException("FormFiled.setChecked for type CHECKBOX_LIST");

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < childs.length; i++) {
            boolean bval = childs[i].value != null;

            if (bval) {
                childs[i].setValue(childs[i].getName());
                sb.append(childs[i].getName()).append(", ");
            } else {
                childs[i].setValue(null);
            }
        }

        if (sb.length() >= 2)
            sb.deleteCharAt(sb.length() - 1).deleteCharAt(sb.length() - 1);

        this.value = sb.length() > 0 ? sb.toString() : null;
    }

    /**
     * Sets value to the option at ind as shown in the picker. For an optional field the list
     * starts with a null placeholder, so ind 0 clears the value, and with options {a, b}, ind 2
     * selects b. For a required field ind indexes the plain list.
     */
    public void selectValue(int ind) {
        if (!isTypeSelect())
            throw new RuntimeException("FormFiled.selectValue only for type SELECT ");

        final String[] arr = isRequired ? getFixedValuesAsArray() : getFixedValuesAsArray(null);

        this.value = arr[ind];
    }

    /**
     * Enum.valueOf throws IllegalArgumentException for a type string that names no constant and
     * NullPointerException when type is null; isTypeCheckboxList behaves the same way.
     */
    public boolean isTypeSelect() {
        return FormFieldTypes.valueOf(getType()) == FormFieldTypes.SELECT;
    }

    public boolean isTypeCheckboxList() {
        return FormFieldTypes.valueOf(getType()) == FormFieldTypes.CHECKBOX_LIST;
    }

    /**
     * id, type, isDefault, isRequired and name are mandatory, and a missing or mistyped one throws
     * JSONException. parentId, fixedValues and value are optional: when absent or JSON null,
     * parentId stays 0, which FormTree treats as a root, and the strings stay null.
     */
    public static FormField newInstance(JSONObject obj) throws JSONException {
        FormField ret = new FormField();
        ret.id =  obj.getInt("id");

        ret.type = obj.getString("type");

        if (obj.has("parentId") && !obj.isNull("parentId"))
            ret.parentId = obj.getInt("parentId");

        ret.isDefault = obj.getBoolean("isDefault");
        ret.isRequired = obj.getBoolean("isRequired");
        ret.name = obj.getString("name");
        if (obj.has("fixedValues") && !obj.isNull("fixedValues")) {
            Log.d("FormField", "Form Field fixedvalues " + obj.getString("fixedValues"));
            ret.fixedValues = obj.getString("fixedValues");
        }

        if (obj.has("value") && !obj.isNull("value"))
            ret.setValue(obj.getString("value"));

        return ret;
    }

    /**
     * A null array yields an empty list; one malformed element aborts the whole parse with
     * JSONException.
     */
    public static List<FormField> parseJsonArray(JSONArray array) throws JSONException {
        ArrayList<FormField> lst = new ArrayList<FormField>();

        if (array != null) {
            final int cnt = array.length();

            for (int i = 0; i < cnt; i++) {
                lst.add(newInstance(array.getJSONObject(i)));
            }
        }

        return lst;
    }

    /**
     * Debug dump to standard output, one line per field via toString, which omits children.
     */
    public static void printList(Collection<FormField> lst) {
        System.out.println("FormField ===================================" + lst.size());
        System.out.println("FormField form size=" + lst.size());
        for (FormField e : lst) {
            System.out.println("FormField " + e);
        }
        System.out.println("FormField ------------------------------------");
    }

    /**
     * Links a flat field list into roots and their direct children. Only one level is built: a
     * field whose parent is not a root is attached to no field, though findById and toArray still
     * reach it.
     */
    public static final class FormTree {
        private FormField[] roots;
        private FormField[] all = new FormField[0];

        /**
         * src is a working copy that shrinks as fields are claimed, so each field is placed at
         * most once and lst itself is left unchanged.
         */
        public FormTree(List<FormField> lst) {
            all = lst.toArray(all);
            ArrayList<FormField> src = new ArrayList<FormField>(lst);
            this.roots = initRoots(src);
            for (FormField f : this.roots) {
                f.childs = getChildOf(f.id, src);
            }
        }

        /**
         * Linear scan over all fields. With duplicate ids the first in list order wins, and an
         * unknown id gives null.
         */
        public FormField findById(int id) {
            FormField result = null;

            for (FormField f : this.all) {
                if (f.id == id) {
                    result = f;
                    break;
                }
            }

            return result;
        }

        /**
         * Roots are the fields whose parentId is 0; they keep list order and are removed from src.
         */
        private FormField[] initRoots(ArrayList<FormField> src) {
            ArrayList<FormField> lroots = new ArrayList<FormField>();

            for (FormField f : src) {
                if (f.getParentId() == 0) {
                    lroots.add(f);
                }
            }

            cleanSrc(src, lroots);

            Object[] objs = lroots.toArray();
            // toArray() returns Object[], so copyOf with FormField[].class converts it to the
            // typed array.
            return Arrays.copyOf(objs, objs.length, FormField[].class);
        }

        /**
         * Returns the fields in src whose parentId matches, in list order, and removes them from
         * src. Returns null rather than an empty array when there are none, which getChildsCount
         * maps to 0.
         */
        private FormField[] getChildOf(final int parentId, ArrayList<FormField> src) {
            FormField[] fields;
            ArrayList<FormField> childs = new ArrayList<FormField>();

            for (FormField f : src) {
                if (f.getParentId() == parentId) {
                    childs.add(f);
                }
            }

            if (childs.size() > 0) {
                cleanSrc(src, childs);
                Object[] obs = childs.toArray();
                fields = Arrays.copyOf(obs, obs.length, FormField[].class);
            } else {
                fields = null;
            }

            return fields;
        }

        private void cleanSrc(ArrayList<FormField> src, ArrayList<FormField> taked) {
            for (FormField f : taked) {
                // ArrayList.remove uses equals, which FormField does not override, so this removes
                // the exact object taken.
                src.remove(f);
            }
        }

        public FormField[] getRoots() {
            return roots;
        }

        /**
         * Returns the internal array itself, not a copy. toList wraps the same array, so writes
         * through the list reach it.
         */
        public FormField[] toArray() {
            return all;
        }

        public List<FormField> toList() {
            return Arrays.asList(all);
        }
    }

    public static enum FormFieldTypes {
        STRING,
        TEXT,
        DATE,
        TIME,
        DATE_TIME,
        CHECKBOX,
        CHECKBOX_LIST,
        CHECKBOX_TREE,
        RADIO,
        SELECT,
        INTEGER,
        FLOAT,
        GROUP
    }
}
