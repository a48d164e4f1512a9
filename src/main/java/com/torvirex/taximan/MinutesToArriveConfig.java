package com.torvirex.taximan;

import com.torvirex.taximan.db.data.models.Order;
import com.torvirex.taximan.db.data.models.OrderNoMinutes;

public class MinutesToArriveConfig {

    private static MinutesToArriveConfig sInstance = null;

    public static synchronized MinutesToArriveConfig getInstance() {
        if(sInstance == null) {
            sInstance = new MinutesToArriveConfig();
        }
        return sInstance;
    }

    private int[] mConfig;

    public Class getOrderClass() {
        if(hasMinutesToArrive()) {
            return Order.class;
        } else {
            return OrderNoMinutes.class;
        }
    }

    public int[] getConfig() {
        SettingsRegistry sr = SettingsRegistry.Companion.on(Application.getInstance());
        int[] out = sr.getMinutesToArriveConfig();
        if(out != null && out.length > 0) {
        } else {
            out = mConfig;
        }
        return out;
    }

    private MinutesToArriveConfig() {
        this(BuildConfig.MINUTES_TO_ARRIVE_CONFIG);
    }

    private MinutesToArriveConfig(String config) {
        mConfig = parse(config);
    }

    public static int[] parse(String config) {
        String[] tokens =  config.split(",");
        if(tokens.length == 1 && "".equals(tokens[0])) {
            return new int[0];
        } else {
            int[] out = new int[tokens.length];
            for(int i = 0; i < tokens.length; ++i) {
                out[i] = Integer.valueOf(tokens[i]);
            }
            return out;
        }
    }

    public boolean hasMinutesToArrive() {
        return mConfig.length > 0;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < mConfig.length;++i) {
            sb.append(mConfig[i] + ",");
        }
        return sb.toString();
    }
}
