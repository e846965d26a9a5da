package com.peltera.watchface.digigen.watchface;

public class ConverterUtil {

    // Fahrenheit to Celsius, rounded to the nearest degree
    public static int convertFahrenheitToCelsius(int fahrenheit) {
        return Math.round((fahrenheit - 32) * 5 / 9f);
    }
}
