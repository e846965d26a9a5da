/*
 * Translates an OpenWeather numeric condition id into the app's own condition code by testing it
 * against a chain of ranges and single values and returning the match. Ids outside every listed
 * range fall to the final default, for example 505 to 510, 613, 623 to 699 or any negative number.
 */
package com.peltera.watchface.digigen.weather.OpenWeather;

public class ConvertCondition {

    // Maps an OpenWeather condition id to the app's condition code; 3200 when unknown
    public static int ConvertConditionResult(int resultId)
    {
        // Every branch assigns this, so it always has a value at the return.
        int currentResultId;

        // The ranges do not overlap, so the order of the tests does not change the result; for
        // example 501 matches only the 500 to 501 test and yields 11.
        if(resultId >= 200 && resultId <= 232)
        {
            currentResultId = 4;
        }
        else if(resultId >= 300 && resultId <= 321)
        {
            currentResultId = 9;
        }
        else if(resultId >= 500 && resultId <= 501)
        {
            currentResultId = 11;
        }
        else if(resultId >= 502 && resultId <= 504)
        {
            currentResultId = 12;
        }
        else if(resultId == 511)
        {
            // 511 is tested on its own: 505 to 510 and 512 to 519 match nothing here and reach the
            // default.
            currentResultId = 10;
        }
        else if(resultId >= 520 && resultId <= 521)
        {
            currentResultId = 11;
        }
        else if(resultId >= 522 && resultId <= 531)
        {
            currentResultId = 12;
        }
        else if(resultId == 600)
        {
            currentResultId = 14;
        }
        else if(resultId == 601)
        {
            currentResultId = 16;
        }
        else if(resultId == 602)
        {
            currentResultId = 41;
        }
        else if(resultId >= 611 && resultId <= 612)
        {
            // 613 and 614 lie between this range and the next, so they get the default.
            currentResultId = 8;
        }
        else if(resultId >= 615 && resultId <= 620)
        {
            currentResultId = 5;
        }
        else if(resultId >= 621 && resultId <= 622)
        {
            currentResultId = 10;
        }
        else if(resultId >= 701 && resultId <= 771)
        {
            currentResultId = 15;
        }
        else if(resultId == 781)
        {
            currentResultId = 2;
        }
        else if(resultId == 800)
        {
            currentResultId = 32;
        }
        else if(resultId >= 801 && resultId <= 804)
        {
            currentResultId = 44;
        }
        else if(resultId >= 900 && resultId <= 902)
        {
            currentResultId = 2;
        }
        else if(resultId == 903)
        {
            currentResultId = 25;
        }
        else if(resultId == 904)
        {
            currentResultId = 36;
        }
        else if(resultId == 905)
        {
            currentResultId = 24;
        }
        else if(resultId == 906)
        {
            currentResultId = 17;
        }
        else if(resultId == 951)
        {
            currentResultId = 44;
        }
        else if(resultId >= 952 && resultId <= 955)
        {
            currentResultId = 20;
        }
        else if(resultId == 956)
        {
            currentResultId = 24;
        }
        else if(resultId >= 957 && resultId <= 959)
        {
            // 956 and 957 to 959 yield the same code, so together they cover 956 through 959.
            currentResultId = 24;
        }
        else if(resultId == 960)
        {
            currentResultId = 37;
        }
        else if(resultId == 961 || resultId == 962)
        {
            currentResultId = 2;
        }
        else
        {
            // Reached for anything unmatched, including every id above 962.
            currentResultId = 3200;
        }


        return currentResultId;

    }
}
