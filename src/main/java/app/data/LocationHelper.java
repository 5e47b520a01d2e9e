/*
 * Resolves the device's current city name. getCityName picks an enabled provider, checks location
 * permissions on Android 6.0 and later, reads the last known location and reverse-geocodes it into
 * one address whose locality it returns. When no location is cached it registers the given
 * listener for updates and returns an empty string, as it also does when no provider is enabled,
 * permission is missing or no address is found. The context stored by getCityName is the one
 * getAddresses later hands to Geocoder.
 */
package app.data;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.welberex.directsearch.MainActivity;
import com.welberex.directsearch.utils.CommonUtil;

import java.util.List;
import java.util.Locale;

/**
 * 与地理位置相关的辅助类
 *
 */


public class LocationHelper {
    /**
     * Set at the start of each getCityName call, before getAddresses reads it to build the
     * Geocoder.
     */
    private static Context context;

    /**
     * 获取适用的地址信息
     */
    private static List<Address> getAddresses( Location location) {
        // Stays null when location is null or the geocoder throws, since the exception is only
        // printed.
        List<Address> addList=null;
        try {
            // getFromLocation(latitude, longitude, maxResults)：返回描述给定经纬度附近区域的地址列表
            if (location != null) {
                Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                // Asks for at most one result, so the list holds zero or one address.
                addList = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                String msg = "获取地址信息：" + addList.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return addList;
    }

    /**
     * 不同API下获取位置信息
     */


    public static String getCityName(LocationManager locationManager, String locationProvider, Context mContext, LocationListener locationListener) {

        // The locationManager and locationProvider parameters are overwritten below, so the values
        // callers pass in are not used.
        context = mContext;
        //获取地理位置管理器
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Passing true limits the list to enabled providers; GPS wins over network when both are
        // on.
        List<String> providers = locationManager.getProviders(true);

        if (providers.contains(LocationManager.GPS_PROVIDER)) {
            //如果是GPS
            locationProvider = LocationManager.GPS_PROVIDER;
        } else if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            //如果是Network
            locationProvider = LocationManager.NETWORK_PROVIDER;
        } else {
            CommonUtil.showToast(context, "没有可用的位置提供器");
            return "";
        }

        //获取Location
        Location location;
        //不能自动申请权限，需要判断API版本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //6.0
            //6.0以上需要动态申请权限
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // context must be an Activity here. LOCATION_CODE is the request code its permission
                // callback receives. The result arrives later, so this call returns "" and must be
                // repeated after the permission is granted.
                ActivityCompat.requestPermissions((Activity) context, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, MainActivity.LOCATION_CODE);
                return "";
            }
            // Returns the provider's cached fix, or null if it has none yet.
            location = locationManager.getLastKnownLocation(locationProvider);
            if (location != null) {
                //当前GPS打开，能获取经纬度

                try {
                    // Each getAddresses call geocodes again: the first checks for a result and the
                    // second supplies its locality, which may itself be null. A null list makes
                    // size() throw, which the catch below turns into a toast.
                    if (getAddresses(location).size() != 0) {
                        return getAddresses(location).get(0).getLocality();
                    }
                } catch (NullPointerException e) {
                    CommonUtil.showToast(context, "无法获取到城市信息");
                }
            } else {
                //当前GPS未打开，不能获取经纬度
                //监视地理位置变化，第二个和第三个参数分别为更新的最短时间minTime和最短距离minDistace
                locationManager.requestLocationUpdates(locationProvider, 3000, 1, locationListener);
            }
        }else{
            //获取上次的位置
            location = locationManager.getLastKnownLocation(locationProvider);
            if (location != null) {
                //当前GPS打开，能获取经纬度
                try {
                    if (getAddresses(location).size() != 0) {
                        return getAddresses(location).get(0).getLocality();
                    }
                } catch (NullPointerException e) {
                    CommonUtil.showToast(context, "无法获取到城市信息");
                }
            } else {
                //当前GPS未打开，不能获取经纬度
                //监视地理位置变化，第二个和第三个参数分别为更新的最短时间minTime和最短距离minDistace
                locationManager.requestLocationUpdates(locationProvider, 3000, 1, locationListener);
            }
        }
        // Reached after an empty address list, a caught NullPointerException or a request for
        // updates.
        return "";
    }

}
