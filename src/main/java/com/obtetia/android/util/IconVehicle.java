package com.obtetia.android.util;

import com.obtetia.android.R;
import com.obtetia.android.entity.veiculos;

/**
 * Picks a vehicle's marker icon.
 */
public class IconVehicle {

    /**
     * icon_car_on when ignicao is "on", "1" or "true" (any case), else icon_car_off.
     */
    public static int get(veiculos v) {
        String ignicao = v.ignicao == null ? "" : v.ignicao.trim();
        if (ignicao.equalsIgnoreCase("on") || ignicao.equals("1") || ignicao.equalsIgnoreCase("true"))
            return R.drawable.icon_car_on;
        return R.drawable.icon_car_off;
    }
}
