/*
 * Backs a list view of cars that can be narrowed by typing. filterList keeps the full list given
 * to the constructor, while cars holds the rows now shown. CustomFilter builds a new matching list
 * from filterList, and publishResults swaps it into cars before the view redraws. getCount,
 * getItem and getView therefore read the filtered rows, and this class never edits the full list.
 */
package com.dranelio.AlaDarbi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class CarListAdapterClass extends BaseAdapter implements Filterable {

    private Context c;
    /**
     * Rows now shown. This starts as the same list object as filterList, and filtering replaces it
     * rather than editing it.
     */
    private List<Car> cars;
    /**
     * Unfiltered source that every search starts from, so clearing the search brings back all
     * cars.
     */
    private List<Car> filterList;
    private CustomFilter filter;

    public CarListAdapterClass(List<Car> cars, Context ctx) {
        this.c = ctx;
        this.cars = cars;
        this.filterList = cars;
    }


    @Override
    public int getCount() {
        return cars.size();
    }

    @Override
    public Object getItem(int pos) {
        return cars.get(pos);

    }

    @Override
    public long getItemId(int pos) {
        // Takes the index of the first equal element, so two equal cars would report the same id.
        // With distinct cars the id equals pos.
        return cars.indexOf(getItem(pos));
    }


    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        final LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflates a row only when the list view has none to recycle; otherwise the old row is
        // filled anew below.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.listview_car_item, null);

        TextView TextViewCarName = convertView.findViewById(R.id.textView_List_CarName);
        TextView TextViewCarType = convertView.findViewById(R.id.textView_List_CarType);
        TextView TextViewPlateNumber = convertView.findViewById(R.id.textView_List_PlateNumber);
        TextView TextViewVerifiedCar = convertView.findViewById(R.id.textView_List_Verified_Car);
        TextView TextViewNewCar = convertView.findViewById(R.id.textView_List_New_Car);

        TextViewCarName.setText(cars.get(pos).getCarName() + " " + cars.get(pos).getCarModel());
        TextViewCarType.setText(cars.get(pos).getCarType());
        TextViewPlateNumber.setText(cars.get(pos).getPlateNumber());
        // a recycled row may still show the other car's mark
        TextViewVerifiedCar.setVisibility(View.GONE);
        TextViewNewCar.setVisibility(View.GONE);
        // Status "1" shows the verified mark and "0" the new mark. Any other value leaves both
        // hidden after the reset above.
        if(cars.get(pos).getStatusNo().equals("1")){
            TextViewVerifiedCar.setVisibility(View.VISIBLE);
        }else if(cars.get(pos).getStatusNo().equals("0")){
            TextViewNewCar.setVisibility(View.VISIBLE);
        }

        return convertView;

    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new CustomFilter();
        }
        return filter;
    }


    class CustomFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Both the search text and each car name are upper-cased, so matching ignores case:
            // "toy" matches a car named "Toyota". Only the car name is searched, not the model,
            // type or plate.
            FilterResults results = new FilterResults();

            //CHECK
            if (constraint != null && constraint.length() > 0) {
                //CHANGE TO UPPER
                constraint = constraint.toString().toUpperCase();

                //STORE OUR FILTERED CARS
                ArrayList<Car> filters = new ArrayList<>();

                //GET ALL
                for (int i = 0; i < filterList.size(); i++) {
                    //CHECK
                    if (filterList.get(i).getCarName().toUpperCase().contains(constraint)) {
                        //ADD CAR TO FILTERED CARS
                        filters.add(filterList.get(i));
                    }
                }

                results.count = filters.size();
                results.values = filters;
            } else {
                results.count = filterList.size();
                results.values = filterList;
            }
            return results;

        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Filter runs performFiltering off the main thread and this method on it, so the shown
            // list is swapped only here, where the view can be refreshed.
            cars = (List<Car>) results.values;
            //REFRESH
            notifyDataSetChanged();
        }
    }
}
