/*
 * Provides cursor adapters that fill brand suggestion lists from the local database. The factory
 * methods create each adapter with no cursor. Rows arrive only when the widget's filter calls
 * runQueryOnBackgroundThread. That method uses a FilterQueryProvider if one is set, and otherwise
 * the adapter's own getCursor with the typed prefix. Two adapters share a base class that shows
 * the brand name from column 2 and sets one special entry in bold. The third adapter lists only
 * brands that have at least one card and reads the name from column 1.
 */
package com.TalraNo.Views.Widgets.AutoCompleteText;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.TalraNo.Common.Fonts;
import com.TalraNo.Database.HelperFactory;
import com.TalraNo.R;

import java.sql.SQLException;

public class CursorAdapterFactory {
    public static BrandsCursorWithSkycard getBrandsWithSkyCard(Context c){
        return new BrandsCursorWithSkycard(c,null,true);
    }

    public static BrandsCursor getBrands(Context c){
        return new BrandsCursor(c,null);
    }

    public static BrandsOfCardsAdapter getBrandsOfCardsAdapter(Context c){
        return new BrandsOfCardsAdapter(c,null);
    }

    public static class BrandsCursor extends BrandsCursorAdapterBase {

        public BrandsCursor(Context context, Cursor cursor) {
            super(context, cursor);
        }

        public BrandsCursor(Context context, Cursor c, boolean autoRequery) {
            super(context, c, autoRequery);
        }

        @Override
        protected Cursor getCursor(String constraint) {
            // Rows with serverId 0 are left out. Example: the constraint " Ab " is trimmed, given
            // a trailing %, and lowercased to "ab%", so it matches searchName values that start
            // with ab. A null constraint returns every brand with a nonzero serverId.
            String queryString = "SELECT _id, serverId , name FROM Brand WHERE serverId != 0";

            if (constraint != null) {
                constraint = constraint.trim() + "%";
                queryString += " AND searchName LIKE ?";
            }

            queryString +=" order by name";
            String[] params = constraint == null ? null : new String[] { constraint.toLowerCase() };
            Cursor cursor = HelperFactory.getHelper().getWritableDatabase().rawQuery(queryString, params);

            if (cursor != null) {
                cursor.moveToFirst();
            }
            else {
                cursor = null;
            }
            return cursor;
        }
    }

    public static class BrandsCursorWithSkycard extends BrandsCursorAdapterBase {
        @Override
        protected Cursor getCursor(String constraint) throws SQLException{
            System.out.println("" + "BrandsCursorWithSkycard getCursor");
            return HelperFactory.getHelper().getBrandDao().getBrandsCursorWithEmptyBrand(constraint.toString());
        }

        public BrandsCursorWithSkycard(Context context, Cursor cursor) {
            super(context, cursor);
        }

        public BrandsCursorWithSkycard(Context context, Cursor c, boolean autoRequery) {
            super(context, c, autoRequery);
        }
    }

   protected static abstract class BrandsCursorAdapterBase extends CursorAdapter{

       protected abstract Cursor getCursor(String constraint) throws SQLException;

       public BrandsCursorAdapterBase(Context context, Cursor c, boolean autoRequery) {
           super(context, c, autoRequery);
       }

       public BrandsCursorAdapterBase(Context context, Cursor c) {
           super(context, c);
       }

       /**
        * Column 2 is name in BrandsCursor's query, so choosing a suggestion puts the brand name
        * into the text field.
        */
       @Override
       public CharSequence convertToString(Cursor cursor) {
           return cursor.getString(2);
       }

       /**
        * Any exception from getCursor is printed and gives a null cursor instead of reaching the
        * filter.
        */
       @Override
       public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
           Cursor cursor;
           if (getFilterQueryProvider() != null) {
               cursor = getFilterQueryProvider().runQuery(constraint);
           }
           else {
               cursor = null;
               try {
                   cursor = getCursor(constraint.toString());
               } catch (Exception e) {
                   e.printStackTrace();
               }
           }
           return cursor;
       }

       /**
        * bindView casts this view to TextView, so the root of the li_suggestion layout has to be a
        * TextView.
        */
       @Override
       public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
           View view = LayoutInflater.from(context).inflate(R.layout.li_suggestion, null);
           return view;
       }

       @Override
       public void bindView(View view, Context context, Cursor cursor) {
           TextView tv = (TextView) view;
           String txt = cursor.getString(2);
           tv.setText(txt);
           // The SkyCard entry is set in bold and every other row in the regular font. Because row
           // views are reused, both branches must set the typeface.
           if("SkyCard".equals(txt))
               tv.setTypeface(Fonts.getBoldFont());
           else
               tv.setTypeface(Fonts.getRegularFont());
       }
    }



   public static class BrandsOfCardsAdapter extends CursorAdapter{
       public BrandsOfCardsAdapter(Context context, Cursor c) {
           super(context, c);
       }

       public BrandsOfCardsAdapter(Context context, Cursor c, boolean autorequery) {
           super(context, c, autorequery);
       }

       @Override
       public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
           View view = LayoutInflater.from(context).inflate(R.layout.li_suggestion, null);
           return view;
       }

       @Override
       public void bindView(View view, Context context, Cursor cursor) {
           TextView tv = (TextView) view;
          String txt = cursor.getString(1);
          tv.setText(txt);
        }

       /**
        * Joins Brand to card so only brands with at least one card appear, and distinct removes
        * repeats for brands that have several cards. The constraint is handled as in BrandsCursor:
        * trimmed, given a trailing %, lowercased and matched against searchName.
        */
       protected Cursor getCursor(String constraint) {
           String queryString = "SELECT distinct Brand._id, Brand.name FROM Brand, card WHERE Brand._id = card.brand_id";

           if (constraint != null) {
               constraint = constraint.trim() + "%";
               queryString += " AND searchName LIKE ?";
           }

           queryString +=" order by Brand.name";
           String[] params = constraint == null ? null : new String[] { constraint.toLowerCase() };

           System.out.println("CursorAdapterFactory query " + queryString);
           Cursor cursor = HelperFactory.getHelper().getWritableDatabase().rawQuery(queryString, params);

           if (cursor != null) {
               cursor.moveToFirst();
               System.out.println("CursorAdapterFactory count = " + cursor.getCount());
           }
           else {
               System.out.println("CursorAdapterFactory cursor null");
               cursor = null;
           }
           return cursor;
   }
       /**
        * Works the same as in the base class, except that the constraint is also printed when the
        * query fails.
        */
       @Override
       public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
           Cursor cursor;
           if (getFilterQueryProvider() != null) {
               cursor = getFilterQueryProvider().runQuery(constraint);
           }
           else {
               cursor = null;
               try {
                   cursor = getCursor(constraint.toString());
               } catch (Exception e) {
                   System.out.println( "CursorAdapterFactory constraint " + constraint);
                   e.printStackTrace();
               }
           }
           return cursor;
       }

       /**
        * Column 1 is Brand.name in the query above.
        */
       @Override
       public CharSequence convertToString(Cursor cursor) {
           return cursor.getString(1);
       }
    }

}
