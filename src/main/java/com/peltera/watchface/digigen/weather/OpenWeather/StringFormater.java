package com.peltera.watchface.digigen.weather.OpenWeather;

public class StringFormater {
    //Capitalize each word in the string
    public static String capitalize(String s) {
        String[] arr = s.split(" ");
        StringBuilder newStr = new StringBuilder();
        // Empty text, or text starting with a space, gives an empty result.
        if (arr[0].length() > 0) {
            // Every letter after the first is lowercased, so "hEAVY" becomes "Heavy".
            newStr.append(Character.toUpperCase(arr[0].charAt(0))).append(arr[0].subSequence(1, arr[0].length()).toString().toLowerCase());
            for (int i = 1; i < arr.length; i++) {
                newStr.append(" ");
                // Two spaces in a row leave an empty word, which is kept as it is.
                if (arr[i].length() > 0) {
                    newStr.append(Character.toUpperCase(arr[i].charAt(0))).append(arr[i].subSequence(1, arr[i].length()).toString().toLowerCase());
                }
            }
        }
        return newStr.toString();
    }
}
