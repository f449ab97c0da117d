package com.TalraNo.Common;

public class MercatorProjection {

    private static int calculateMapSizeForZoom(int zoom) {
        // A 256 dp edge doubled per zoom level: zoom 0 gives 256, zoom 2 gives 1024.
        return (int) (256.0 * Math.pow(2, zoom));
    }

    /* Координата x в dp: за 0 берется левая точка карты (долгота -180) */
    public static double longitudeToDp(double longitude, int zoom) {
        // At zoom 0, longitude -180 maps to 0, longitude 0 to 128, and longitude 180 to 256.
        int dpWidth = calculateMapSizeForZoom(zoom);
        double res = (dpWidth / 360.0);
        return (180 + longitude)*res;
    }

    /*
     * Для широты обратное - 0 находится сверху и с градусами увеличивается вниз. Именно поэтому противоположные знаки
     * так как из формулы не понятно, то используем представление mapSize / 2
     * */
    public static double latitudeToDp(double latitude, int zoom) {
        int dpHeight = calculateMapSizeForZoom(zoom);
        latitude = (latitude * Math.PI) / 180;
        double mercN = Math.log(Math.tan((Math.PI / 4) + (latitude / 2)));
        // The equator maps to dpHeight / 2 (128 at zoom 0), and northern latitudes give smaller
        // values.
        return (dpHeight / 2) - (dpHeight * mercN) / (2 * Math.PI);
    }
}
