/*
 * Shows metered water, gas and three electricity bands as vertical bars with reading and euro cost
 * labels, plus a euro total, and refreshes them from EnergyDevices on a timer. u builds a Handler
 * and a self-reposting task that redraws the values, asks the ImmCommunication service for getAll,
 * then redraws again. The task runs first after 500 ms and then every 10 s, and v and w remove it.
 * Each redraw runs updateMaxValues before setting progress, so bar maxima come from a fresh
 * EnergyDevices.getAllDevices call. Costs are reading times tariff, divided by exchangeRate for
 * display, and tapping the overview opens ActivityEnergyDetail with type day.
 */
package com.soldatra.clicksmartapp.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.model.UsageRecord;
import com.soldatra.clicksmartapp.network.ImmCommunication;
import com.soldatra.clicksmartapp.provider.EnergyDevices;
import com.soldatra.clicksmartapp.view.ChartView;
import com.soldatra.clicksmartapp.view.VerticalSeekBar;
import com.soldatra.clicksmartapp.view.VerticalTextView;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class EnergyFragment extends android.support.v4.b.m implements View.OnClickListener{

    /**
     * Bars in tariff order: water, gas, then electricity bands f1, f2 and f3 for
     * electricitySeekBar, electricitySeekBar1 and electricitySeekBar2.
     */
    private VerticalSeekBar waterSeekBar;
    private VerticalSeekBar gasSeekBar;
    private VerticalSeekBar electricitySeekBar;
    private VerticalSeekBar electricitySeekBar1;
    private VerticalSeekBar electricitySeekBar2;

    /**
     * Each bar has a price label showing its euro cost and a value label showing the reading
     * followed by the record's accountNumber.
     */
    private VerticalTextView electricityPrice;
    private VerticalTextView electricityValue;
    private VerticalTextView electricityPrice1;
    private VerticalTextView electricityValue1;
    private VerticalTextView electricityPrice2;
    private VerticalTextView electricityValue2;
    
    private VerticalTextView waterPrice;
    private VerticalTextView gasPrice;
    private VerticalTextView waterValue;
    private VerticalTextView gasValue;
    
    private TextView totalText;


    private String[] units = new String[]{"W", "G", "E"};

    private ViewSwitcher contentSwitcher;
    private ChartView chart;
    private LinearLayout overviewLayout;

    private static final b.a.c.a.c TITLE_FONT_STYLE = new b.a.c.a.c(Typeface.DEFAULT, Typeface.NORMAL, 18);

    private static final b.a.c.b_2 BLACK_COLOR = new b.a.c.d(Color.parseColor("#ffffff"));
    private static final b.a.c.b_2 TRANSPARENT_COLOR = new b.a.c.d(Color.argb(0x000, 0x00, 0x00, 0x00));

    /**
     * Last unconverted cost per tariff; a tariff missing from a refresh keeps its previous bar,
     * labels and cost.
     */
    private double waterCost;
    private double gasCost;
    private double electricityCost;
    
    private double electricityCost1;
    private double electricityCost2;

    /**
     * Created anew each time u runs; v and w remove refreshTask from it.
     */
    private Handler handler;
    private Runnable refreshTask;

    /** Water tariff */
    private double waterRate = 81.04;
    /** Gas tariff */
    private double gasRate = 8.26;
    /** Electricity tariff */
    private double electricityRate = 3.71;
    /**
     * Sum of the water and gas readings from the latest updateMaxValues pass, used as the maximum
     * of both of those bars.
     */
    private int waterGasTotal = 0;
    /** Divisor converting costs to euro */
    private double exchangeRate = 27.018777;
    private ArrayList<Double> priceHistory = new ArrayList<Double>();
    private ArrayList<Double> usageHistory = new ArrayList<Double>();


    /**
     * At most two decimals, with trailing zeros dropped: 13.7312 shows as 13.73 and 5.0 as 5.
     */
    private DecimalFormat priceFormat = new DecimalFormat("#.##");

    String energyCode = "10001";
    
    private boolean whiteTheme = false;

    @Override
    public View a(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // The enableWhite preference chooses between the white and the default layout, so both
        // must contain every id looked up below.
        whiteTheme = PrefsStore.INSTANCE.getBoolean(a(R.string.enableWhite));
        View view = inflater.inflate(whiteTheme ?  R.layout.white_activity_energy : R.layout.activity_energy, container, false);

        waterSeekBar = (VerticalSeekBar) view.findViewById(R.id.energyWater);
        gasSeekBar = (VerticalSeekBar) view.findViewById(R.id.energyGas);
        electricitySeekBar = (VerticalSeekBar) view.findViewById(R.id.energyEle);
        electricitySeekBar1 = (VerticalSeekBar) view.findViewById(R.id.energyEle1);
        electricitySeekBar2 = (VerticalSeekBar) view.findViewById(R.id.energyEle2);

        // 1000 is only the starting maximum; updateMaxValues replaces it from the readings on each
        // refresh that has a device list.
        waterSeekBar.setMax(1000);
        gasSeekBar.setMax(1000);
        electricitySeekBar.setMax(1000);
        electricitySeekBar1.setMax(1000);
        electricitySeekBar2.setMax(1000);

        waterSeekBar.setProgress(0);
        gasSeekBar.setProgress(0);
        electricitySeekBar.setProgress(0);
        electricitySeekBar1.setProgress(0);
        electricitySeekBar2.setProgress(0);

        waterSeekBar.setTouchEnabled(false);
        gasSeekBar.setTouchEnabled(false);
        electricitySeekBar.setTouchEnabled(false);
        electricitySeekBar1.setTouchEnabled(false);
        electricitySeekBar2.setTouchEnabled(false);

        waterPrice =  (VerticalTextView) view.findViewById(R.id.priceWater);
        waterValue = (VerticalTextView) view.findViewById(R.id.valueWater);
        gasPrice = (VerticalTextView) view.findViewById(R.id.priceGas);
        gasValue = (VerticalTextView) view.findViewById(R.id.valueGas);
        electricityPrice = (VerticalTextView) view.findViewById(R.id.priceEle);
        electricityValue = (VerticalTextView) view.findViewById(R.id.valueEle);

        electricityPrice1 = (VerticalTextView) view.findViewById(R.id.priceEle1);
        electricityValue1 = (VerticalTextView) view.findViewById(R.id.valueEle1);
        electricityPrice2 = (VerticalTextView) view.findViewById(R.id.priceEle2);
        electricityValue2 = (VerticalTextView) view.findViewById(R.id.valueEle2);

        totalText = (TextView) view.findViewById(R.id.totalCurrency);
        overviewLayout = (LinearLayout) view.findViewById(R.id.overview);
        contentSwitcher = (ViewSwitcher) view.findViewById(R.id.viewSwitcher);
        chart = (ChartView) view.findViewById(R.id.graf);
  
        overviewLayout.setOnClickListener(this);

        return view;
    }

    @Override
    public void u(){
        super.u();
        // A fresh Handler per call, so v and w must remove the task from this instance.
        handler=new Handler();
        refreshTask = new Runnable() {

            @Override
            public void run() {
                updateEnergyValues();
                k().startService(new Intent(k(), ImmCommunication.class)
                        .putExtra("IMM_COMM_TYPE", ImmCommunication.CommType.getAll));
                updateEnergyValues();
                // The task reposts itself, giving one refresh every 10 000 ms until it is removed.
                handler.postDelayed(this,10000);
            }
        };
        // The first refresh comes 500 ms after u.
        handler.postDelayed(refreshTask, 500);
    }

    @Override
    public void v(){
        super.v();
        try{
            // Stops the repeating refresh; if u has never run, handler is null and the exception
            // is only logged.
            handler.removeCallbacks(refreshTask);
        }
        catch(NullPointerException e){
            e.printStackTrace();
        }
    }

    @Override
    public void w(){
        super.w();
        try{
            // Same removal as in v, so the loop stops whichever of the two runs.
            handler.removeCallbacks(refreshTask);
        }
        catch(NullPointerException e){
            e.printStackTrace();
        }
    }


    /**
     * Redraws every bar and label from EnergyDevices.getAllDevices: for each record the tariff
     * picks the bar, the unit string is parsed as an integer reading, and the cost is reading
     * times the matching rate, shown divided by exchangeRate. The three electricity bands share
     * electricityRate.
     */
    public void updateEnergyValues(){
        try {
            // Maxima are set first so the new progress is measured against the current totals.
            updateMaxValues();
            UsageRecord[] devs =
                    EnergyDevices.getAllDevices();

            double totalSum = 0;
            // With no device list nothing changes, including the total.
            if (devs != null) {
                // Independent if blocks: two records with the same tariff both add to totalSum,
                // while the later one sets the bar and labels. Tariffs such as total match no
                // block here and are skipped.
                for (UsageRecord dev : devs) {
                    if (dev.tariff.equals("f1")) {
                        electricitySeekBar.setProgress(Integer.parseInt(dev.unit));
                        electricityValue.setText(dev.unit + " " + dev.accountNumber);
                        // Example: unit 100 gives 3.71 × 100 = 371, and 371 / 27.018777 ≈ 13.7312,
                        // shown as 13.73 €.
                        electricityCost = electricityRate * Integer.parseInt(dev.unit);
                        electricityPrice.setText(priceFormat.format(electricityCost / exchangeRate) + " €");
                        totalSum += electricityCost;
                    }

                    if (dev.tariff.equals("f2")) {
                        electricitySeekBar1.setProgress(Integer.parseInt(dev.unit));
                        electricityValue1.setText(dev.unit + " " + dev.accountNumber);
                        electricityCost1 = electricityRate * Integer.parseInt(dev.unit);
                        electricityPrice1.setText(priceFormat.format(electricityCost1 / exchangeRate) + " €");
                        totalSum += electricityCost1;
                    }

                    if (dev.tariff.equals("f3")) {
                        electricitySeekBar2.setProgress(Integer.parseInt(dev.unit));
                        electricityValue2.setText(dev.unit + " " + dev.accountNumber);
                        electricityCost2 = electricityRate * Integer.parseInt(dev.unit);
                        electricityPrice2.setText(priceFormat.format(electricityCost2 / exchangeRate) + " €");
                        totalSum += electricityCost2;
                    }

                    if (dev.tariff.equals("water")) {
	                    waterSeekBar.setProgress(Integer.parseInt(dev.unit));
	                    waterValue.setText(dev.unit + " " + dev.accountNumber);
	                    // Example: unit 10 gives 81.04 × 10 = 810.4, shown as 810.4 / 27.018777 ≈
	                    // 29.99 €.
	                    waterCost = waterRate * Integer.parseInt(dev.unit);
	                    waterPrice.setText(priceFormat.format(waterCost / exchangeRate) + " €");
	                    totalSum += waterCost;
	                }
	
	                if (dev.tariff.equals("gas")) {
	                    gasSeekBar.setProgress(Integer.parseInt(dev.unit));
	                    gasValue.setText(dev.unit + " " + dev.accountNumber);
	                    gasCost = gasRate * Integer.parseInt(dev.unit);
	                    gasPrice.setText(priceFormat.format(gasCost / exchangeRate) + " €");
	                    totalSum += gasCost;
	                }
	                
                }

                // The total is converted once after summing: costs 371 and 810.4 give 1181.4 /
                // 27.018777 ≈ 43.725, shown as 43.73 €.
                totalText.setText(priceFormat.format(totalSum / exchangeRate) + " €");
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    private void updateMaxValues(){
        // Water and gas bars share the sum of their readings as maximum;
        // electricity bars take the "total" reading as maximum.
        UsageRecord[] devs =
                EnergyDevices.getAllDevices();
        // Without a device list all maxima stay as they were.
        if (devs != null) {
            // Reset each pass so readings do not pile up across refreshes.
            waterGasTotal = 0;

            for (UsageRecord dev : devs) {
                if (dev.tariff.equals("water")) {
                    waterGasTotal += Integer.parseInt(dev.unit);
                }

                if (dev.tariff.equals("gas")) {
                    waterGasTotal += Integer.parseInt(dev.unit);
                }
                if (dev.tariff.equals("total")) {
                    // All three bands use the total reading as their maximum; a later total record
                    // wins.
                    electricitySeekBar.setMax(Integer.parseInt(dev.unit));
                    electricitySeekBar1.setMax(Integer.parseInt(dev.unit));
                    electricitySeekBar2.setMax(Integer.parseInt(dev.unit));
                }

            }
            // Example: water 300 and gas 700 give a maximum of 1000, so water fills 30% and gas
            // 70%. With no water or gas record the maximum is 0.
            waterSeekBar.setMax(waterGasTotal);
            gasSeekBar.setMax(waterGasTotal);
        }
    }

    @Override
    public void onClick(View v) {
        // The back id returns the switcher to its other child; the overview opens the day chart.
        switch (v.getId()){
            case R.id.overview:
                k().startActivity(new Intent(k(), com.soldatra.clicksmartapp.energy.ActivityEnergyDetail.class).putExtra("type", "day"));
                break;
            case R.id.back:{
                contentSwitcher.showPrevious();
                break;
            }
        }
    }
}
