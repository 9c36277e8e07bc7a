package com.lanvalin.weatherscan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.StackView;
import android.widget.Toast;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GridLabelRenderer;
import com.jjoe64.graphview.SecondScale;
import com.jjoe64.graphview.helper.StaticLabelsFormatter;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a three-hour-step forecast for the city id passed in the launching intent as two stacked
 * line graphs: temperature and pressure. Each graph also has a right-hand second scale in other
 * units.
 */
public class Graphs extends Activity {

    // Constants
    private final int URL_CONNECTION_CONNECT_TIMEOUT = 5000;    // 5 seconds in milliseconds
    private final int URL_CONNECTION_READ_TIMEOUT = 5000;       // 5 seconds
    private final String TRI_HOUR_FORECAST_BASE_URL = "http://api.openweathermap.org/data/2.5/forecast?";
    private final String API_KEY = "YOUR_API_KEY";
    /**
     * This is the number of entries read from the forecast "list" array, and every data-point and
     * label array is sized from it. Nine entries three hours apart span 24 hours from first to
     * last.
     */
    private final int NUMBER_OF_TRI_HOUR_INTERVALS = 9;
    /**
     * Example: 300.15 K - 273.15 = 27.0 °C.
     */
    private final double KELVIN_TO_CELSIUS = 273.15;    // Kelvin minus this equals celsius
    /**
     * Example: 1013.25 hPa / 33.86 ≈ 29.92 inches.
     */
    private final double HECTOPASCALS_PER_INCH = 33.86;

    // Internal classes
    private class WeatherGetter extends AsyncTask<Object, Integer, Integer> {
        /**
         * Runs off the main thread and only fills the Graphs arrays and min/max fields. Returns 0
         * on success, -1 when no text came back, and -2 to -7 for the JSON step that failed. On
         * failure the arrays may be partly filled, but no views are built from them.
         */
        @Override
        protected Integer doInBackground(Object... params) {

            // Initialize the return value.
            Integer retValue = 0;

            // Get the weather data (async task).
            final String weatherData = getWeatherData((String) params[0]);
            // Null covers a bad URL, a failed connection or read and any response other than 200.
            if (weatherData == null) {
                retValue = -1;
            } else {

                // Parse the returned data.
                JSONObject weatherJSONObject;
                try {
                    // Convert data to JSON and extract some weather information.
                    weatherJSONObject = new JSONObject(weatherData);
                } catch (JSONException e) {
                    // JSON create failed.
                    return -2;
                }

                // Extract the temperature in various ways - from the network response.
                JSONArray temperatureJSONArray;
                try {
                    temperatureJSONArray = weatherJSONObject.getJSONArray("list");
                } catch (JSONException e) {
                    return -3;
                }

                // A list shorter than nine entries makes getJSONObject throw, so the task returns
                // -4. Entries after the ninth are ignored.
                for (int timeIdx = 0; timeIdx < NUMBER_OF_TRI_HOUR_INTERVALS; timeIdx++) {

                    // Get the temperature.
                    JSONObject mainJSONObject;
                    try {
                        mainJSONObject = temperatureJSONArray.getJSONObject(timeIdx).getJSONObject("main");
                    } catch (JSONException e) {
                        return -4;
                    }
                    double temperatureKelvin;
                    try {
                        temperatureKelvin = mainJSONObject.getDouble("temp");
                    } catch (JSONException e) {
                        return -5;
                    }

                    // Convert the temperatures for the y axes.
                    double temperatureCelsius = temperatureKelvin - KELVIN_TO_CELSIUS;
                    // The x value is the entry index 0..8, not the time. Hour labels come from
                    // xAxisLabels by the same index, so both must stay in the same order.
                    temperatureCelsiusDataPoints[timeIdx] = new DataPoint(timeIdx, temperatureCelsius);
                    // Example: 27.0 °C * 1.8 + 32 = 80.6 °F.
                    double temperatureFahrenheit = 1.8 * temperatureCelsius + 32.0;
                    temperatureFahrenheitDataPoints[timeIdx] = new DataPoint(timeIdx, temperatureFahrenheit);

                    // Determine maximum and minimum values for fahrenheit line graph.
                    if (timeIdx == 0) {
                        // The first entry seeds min and max, so no value from an earlier run
                        // survives. Only the Fahrenheit series gets an explicit range.
                        temperatureFahrenheitMinY = temperatureFahrenheit;
                        temperatureFahrenheitMaxY = temperatureFahrenheit;
                    }
                    if (temperatureFahrenheit < temperatureFahrenheitMinY)
                        temperatureFahrenheitMinY = temperatureFahrenheit;
                    if (temperatureFahrenheit > temperatureFahrenheitMaxY)
                        temperatureFahrenheitMaxY = temperatureFahrenheit;

                    // Extract the ground level pressure.
                    double pressureHectoPascals;
                    try {
                        pressureHectoPascals = mainJSONObject.getDouble("grnd_level");
                    } catch (JSONException e) {
                        return -6;
                    }

                    // Handle the pressure.
                    pressureHectoPascalsDataPoints[timeIdx] = new DataPoint(timeIdx, pressureHectoPascals);

                    // Example: 1013.25 hPa / 33.86 ≈ 29.92 inches.
                    double pressureInches = pressureHectoPascals / HECTOPASCALS_PER_INCH;
                    pressureInchesDataPoints[timeIdx] = new DataPoint(timeIdx, pressureInches);

                    // Determine maximum and minimum for pressure line graph.
                    if (timeIdx == 0) {
                        // Only the inches series is ranged, for the second scale; hectopascals get
                        // no explicit range here.
                        pressureInchesMinY = pressureInches;
                        pressureInchesMaxY = pressureInches;
                    }
                    if (pressureInches < pressureInchesMinY)
                        pressureInchesMinY = pressureInches;
                    if (pressureInches > pressureInchesMaxY)
                        pressureInchesMaxY = pressureInches;

                    // Also get times for x axis.
                    long timestampLong;
                    try {
                        // "dt" is in seconds since the epoch. Date wants milliseconds, hence *
                        // 1000L, and the long literal keeps the product from overflowing int.
                        timestampLong = temperatureJSONArray.getJSONObject(timeIdx).getLong("dt");
                    } catch (JSONException e) {
                        return -7;
                    }
                    Date timestampDate = new Date(timestampLong * 1000L);
                    // "h" gives the 12-hour clock hour with no AM/PM, in the device time zone. For
                    // example, 15:00 becomes "3", so labels can repeat within the nine entries.
                    String xAxisTimeString = new SimpleDateFormat("h", Locale.getDefault()).format(timestampDate);
                    xAxisLabels[timeIdx] = xAxisTimeString;
                }

                return retValue;
            }

            return retValue;
        }

        @Override
        protected void onPostExecute(Integer resultCode) {
            // A negative code only shows, for example, "Error: -4", and no graph is added.
            if (resultCode < 0) {
                Toast toast = Toast.makeText(getBaseContext(), "Error: " + resultCode, Toast.LENGTH_LONG);
                toast.show();
            } else {

                // Initialize stackView with a hardware layer.
                stackView = new StackView(getApplicationContext());
                // The initialize calls below inflate against stackView, so it must exist first.
                // They also read the arrays and ranges filled in doInBackground, which has
                // finished by now.
                stackView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

                // Add views to stack.
                initializeThreeHourTemperatureView();
                initializeThreeHourPressureView();

                // Create adapter for the stack.
                MyBaseAdapter adapter = new MyBaseAdapter();

                // Connect the adapter to the stack view.
                stackView.setAdapter(adapter);

                // Layout the stack view in the frame layout.
                FrameLayout rootFrameLayout = findViewById(R.id.frame_layout);
                // frame_layout comes from activity_graphs, set in onCreate.
                rootFrameLayout.addView(stackView);
            }
        }
    }


    /**
     * Serves the two graph views built in onPostExecute. convertView is ignored because each
     * position always maps to the same single view. getCount must match the cases in getView; any
     * other position gets null.
     */
    private class MyBaseAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return 2;   // could be set, but we just know that it is 2
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Choose which standard view to return.
            View view = null;
            switch (position) {
                case 0 : {
                    view = triHourTemperatureView;
                    break;
                }
                case 1 : {
                    view = triHourPressureView;
                    break;
                }
                default : {
                    break;
                }
            }

            return view;
        }
    }

    // Member variable
    private double temperatureFahrenheitMinY;
    private double temperatureFahrenheitMaxY;
    private double pressureInchesMinY;
    private double pressureInchesMaxY;

    private StackView stackView;
    private View triHourTemperatureView;
    private View triHourPressureView;

    /**
     * Index i in every array is the same forecast entry. They are written by doInBackground and
     * read only after it finishes, in onPostExecute.
     */
    private String[] xAxisLabels = new String[NUMBER_OF_TRI_HOUR_INTERVALS];
    private DataPoint[] temperatureFahrenheitDataPoints = new DataPoint[NUMBER_OF_TRI_HOUR_INTERVALS];
    private DataPoint[] temperatureCelsiusDataPoints = new DataPoint[NUMBER_OF_TRI_HOUR_INTERVALS];
    private DataPoint[] pressureHectoPascalsDataPoints = new DataPoint[NUMBER_OF_TRI_HOUR_INTERVALS];
    private DataPoint[] pressureInchesDataPoints = new DataPoint[NUMBER_OF_TRI_HOUR_INTERVALS];

    // Member functions
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_graphs);

        Intent intent = getIntent();
        // The launching intent must carry extras, or getExtras() is null. A missing "id" reads as
        // 0.
        int id = intent.getExtras().getInt("id");

        // Example: "...forecast?id=12345&APPID=" followed by the key.
        String urlString = TRI_HOUR_FORECAST_BASE_URL + "id=" + id + "&APPID=" + API_KEY;
        WeatherGetter wg = new WeatherGetter();
        wg.execute(urlString);
    }

    /* getWeatherData - get weather data from web site.  Called from the AsyncTask
   so that it runs off the main thread. */
    public String getWeatherData(String location) {
        // Blocks on the network, so it must not run on the main thread. Returns the body with
        // every line ended by "\r\n", or null for a bad URL, connection failure or a status other
        // than 200, or for a read error partway through.
        HttpURLConnection con = null;
        InputStream is = null;

        try {
            con = (HttpURLConnection) (new URL(location)).openConnection();
            con.setConnectTimeout(URL_CONNECTION_CONNECT_TIMEOUT);
            con.setReadTimeout(URL_CONNECTION_READ_TIMEOUT);

            // Make sure we had a valid response from the connection.
            try {
                // This call sends the request, so the connect and read timeouts set above apply
                // here.
                switch (con.getResponseCode()) {
                    case HttpURLConnection.HTTP_OK:
                        break;
                    default:
                        con.disconnect();
                        return null;
                }
            } catch (IOException e) {
                con.disconnect();
                return null;
            }

            // We have a valid response, get the text.
            StringBuffer buffer = new StringBuffer();
            try {
                is = con.getInputStream();
            } catch (IOException e) {
                con.disconnect();
                return null;
            }

            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            String line = null;
            try {
                while ((line = br.readLine()) != null)
                    buffer.append(line + "\r\n");
            } catch (IOException e) {
                con.disconnect();
                return null;
            }

            try {
                // Closed outermost first: reader, then stream reader, then stream.
                br.close();
                isr.close();
                is.close();
            } catch (IOException e) {
            }
            con.disconnect();

            // Return the text from the web site as a string.
            return buffer.toString();
        } catch (MalformedURLException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    private void initializeThreeHourTemperatureView() {

        // Initialize the line graph for temperature.

        // Create the layout to hold the line graph.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // stackView supplies layout parameters only; attachToRoot is false, so the adapter hands
        // the view over later.
        triHourTemperatureView = inflater.inflate(R.layout.tri_hourly_line_graph, stackView, false);

        // Create a series of data.
        LineGraphSeries<DataPoint> celsiusLineGraphSeries = new LineGraphSeries<>(temperatureCelsiusDataPoints);

        // Prepare the line graph for temperature.
        GraphView graphView = triHourTemperatureView.findViewById(R.id.view_line_graph);
        graphView.setBackgroundColor(Color.WHITE);

        // Add the series to the line graph.
        graphView.addSeries(celsiusLineGraphSeries);

        // Use static labels (hours) for the horizontal axis.
        StaticLabelsFormatter staticLabelsFormatter = new StaticLabelsFormatter(graphView);
        staticLabelsFormatter.setHorizontalLabels(xAxisLabels);

        // Apply the label formatter to the grid.
        GridLabelRenderer gridLabelRenderer = graphView.getGridLabelRenderer();
        gridLabelRenderer.setLabelFormatter(staticLabelsFormatter);

        // Add labels to left and bottom axes.
        gridLabelRenderer.setHorizontalAxisTitle(getString(R.string.str_hour_of_day));

        String yAxisTemperatureCelsiusTitle = getString(R.string.str_temperature) + " \u00B0"
                + getString(R.string.str_celsius);

        gridLabelRenderer.setVerticalAxisTitle(yAxisTemperatureCelsiusTitle);

        // Set axes labels to same color as lines.
        gridLabelRenderer.setVerticalLabelsColor(Color.BLUE);
        gridLabelRenderer.setVerticalAxisTitleColor(Color.BLUE);

        // Create another data series with different color and labels for right side of plot.
        LineGraphSeries<DataPoint> fahrenheitLineGraphSeries = new LineGraphSeries<>(temperatureFahrenheitDataPoints);

        // Set the line color for °F.
        fahrenheitLineGraphSeries.setColor(Color.RED);

        // Start a second scale (to be used for Fahrenheit axis).
        SecondScale secondScale = graphView.getSecondScale();

        // Add fahrenheit data series to the second scale.
        secondScale.addSeries(fahrenheitLineGraphSeries);

        // Make the right side labels the same color as the line.
        gridLabelRenderer.setVerticalLabelsSecondScaleColor(Color.RED);

        // Set the title, color and range of the fahrenheit scale.
        String yAxisTemperatureFahrenheitTitle = getString(R.string.str_temperature) + " \u00B0"
                + getString(R.string.str_fahrenheit);

        secondScale.setVerticalAxisTitle(yAxisTemperatureFahrenheitTitle);
        secondScale.setVerticalAxisTitleColor(Color.RED);

        // Floor and ceil widen the range to whole degrees. Example: 61.3..78.9 °F becomes 61..79.
        secondScale.setMinY(Math.floor(temperatureFahrenheitMinY));
        secondScale.setMaxY(Math.ceil(temperatureFahrenheitMaxY));
    }

    private void initializeThreeHourPressureView() {

        // Initialize the line graph for pressure.

        // Create the layout to hold the line graph.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The same layout as the temperature graph is inflated again, giving a separate GraphView
        // instance.
        triHourPressureView = inflater.inflate(R.layout.tri_hourly_line_graph, stackView, false);

        // Create a series of data.
        LineGraphSeries<DataPoint> hectopascalsLineGraphSeries = new LineGraphSeries<>(pressureHectoPascalsDataPoints);

        // Prepare the line graph.
        GraphView pressureHourlyGraphView = triHourPressureView.findViewById(R.id.view_line_graph);
        pressureHourlyGraphView.setBackgroundColor(Color.WHITE);

        // Add the series to the line graph.
        pressureHourlyGraphView.addSeries(hectopascalsLineGraphSeries);

        // Use static labels (hours) for the horizontal axis.
        StaticLabelsFormatter staticLabelsFormatter = new StaticLabelsFormatter(pressureHourlyGraphView);
        staticLabelsFormatter.setHorizontalLabels(xAxisLabels);

        // Apply the label formatter to the grid.
        GridLabelRenderer gridLabelRenderer = pressureHourlyGraphView.getGridLabelRenderer();
        gridLabelRenderer.setLabelFormatter(staticLabelsFormatter);

        // Add labels to left and bottom axes.
        gridLabelRenderer.setHorizontalAxisTitle(getString(R.string.str_hour_of_day));

        String hectopascalsYAxisString = getString(R.string.str_pressure) + " "
                + getString(R.string.str_hectopascals);

        gridLabelRenderer.setVerticalAxisTitle(hectopascalsYAxisString);

        // Set axes labels to same color as lines.
        gridLabelRenderer.setVerticalLabelsColor(Color.BLUE);
        gridLabelRenderer.setVerticalAxisTitleColor(Color.BLUE);

        // Create another data series with different color and labels for right side of plot.
        LineGraphSeries<DataPoint> inchesLineGraphSeries = new LineGraphSeries<>(pressureInchesDataPoints);

        // Set the line color for inches.
        inchesLineGraphSeries.setColor(Color.RED);

        // Start a second scale (to be used for inches).
        SecondScale secondScale = pressureHourlyGraphView.getSecondScale();

        // Add inches data series to the second scale.
        secondScale.addSeries(inchesLineGraphSeries);

        // Make the right side labels the same color as the line.
        gridLabelRenderer.setVerticalLabelsSecondScaleColor(Color.RED);

        // Set the title, color and range of the inches scale.
        secondScale.setVerticalAxisTitle(getString(R.string.str_pressure) + " "
                + getString(R.string.str_inches));
        secondScale.setVerticalAxisTitleColor(Color.RED);

        // Example: 29.71..30.12 inches becomes 29..31, so small changes look flat on this scale.
        secondScale.setMinY(Math.floor(pressureInchesMinY));
        secondScale.setMaxY(Math.ceil(pressureInchesMaxY));
    }
}
