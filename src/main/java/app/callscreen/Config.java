/*
 * Holds one fixed set of values passed to its constructor: ten isSwitch flags, two mode strings,
 * three PhoneInfo lists, three String lists, two counters, four info strings, a key string and a
 * connection flag. Nothing here reads or changes them after construction. equals, hashCode and
 * toString each walk all 26 fields in declaration order, so two instances are equal only when
 * every value matches and every list holds equal elements in the same order.
 */
package app.callscreen;

import java.util.ArrayList;

/**
 * 配置
 */
public final class Config {

    /**
     * 开关-重复拦截
     */
    public final boolean isSwitchRepeat;

    /**
     * 拦截模式
     */
    public final String interceptMode;

    /**
     * 其他地点模式
     */
    public final String otherPlacesMode;

    /**
     * 开关-全部拦截
     */
    public final boolean isSwitchAll;

    public final boolean isSwitchHAT;

    /**
     * 开关-拦截境外号码
     */
    public final boolean isSwitchAbroad;

    /**
     * 开关-通讯录
     */
    public final boolean isSwitchAddressBook;

    /**
     * 开关-拦截陌生号码
     */
    public final boolean isSwitchStranger;

    /**
     * 开关-拦截未知号码
     */
    public final boolean isSwitchUnknown;

    /**
     * 开关-拦截虚拟运营商号码
     */
    public final boolean isSwitchVirtualOperator;

    /**
     * 开关-拦截400号码
     */
    public final boolean isSwitch400;

    public final boolean isSwitchCornet;

    /**
     * 列表项-白名单
     */
    public final ArrayList<PhoneInfo> whiteList;

    /**
     * 列表项-黑名单
     */
    public final ArrayList<PhoneInfo> blackList;

    /**
     * 列表项-数字类
     */
    public final ArrayList<PhoneInfo> numberList;

    /**
     * 列表项-区号类
     */
    public final ArrayList<String> areaCodes;

    /**
     * 列表项-号码区号类
     */
    public final ArrayList<String> phoneAreaCodes;

    /**
     * 列表项-云端类
     */
    public final ArrayList<String> cloudNumberList;

    /**
     * 今日来电-次数
     */
    public final int todayCalls;

    /**
     * 今日拦截-次数
     */
    public final int todayIntercepts;

    /**
     * 信息-名称
     */
    public final String infoAppName;

    /**
     * 信息-版本
     */
    public final String infoVersion;

    /**
     * 信息-商店
     */
    public final String infoInstallerStore;

    /**
     * 信息-设备
     */
    public final String infoDeviceInfo;

    /**
     * 云端密钥
     */
    public final String cloudKey;

    /**
     * 云端是否连接
     */
    public final boolean isCloudConnected;

    /**
     * Takes all 26 values by position in field order; many neighbouring parameters share a type,
     * so swapping two booleans or two Strings still compiles, and call sites must keep this exact
     * order.
     */
    public Config(boolean isSwitchRepeat, String interceptMode, String otherPlacesMode, boolean isSwitchAll, boolean isSwitchHAT, boolean isSwitchAbroad, boolean isSwitchAddressBook, boolean isSwitchStranger, boolean isSwitchUnknown, boolean isSwitchVirtualOperator, boolean isSwitch400, boolean isSwitchCornet, ArrayList<PhoneInfo> whiteList, ArrayList<PhoneInfo> blackList, ArrayList<PhoneInfo> numberList, ArrayList<String> areaCodes, ArrayList<String> phoneAreaCodes, ArrayList<String> cloudNumberList, int todayCalls, int todayIntercepts, String infoAppName, String infoVersion, String infoInstallerStore, String infoDeviceInfo, String cloudKey, boolean isCloudConnected) {
        this.isSwitchRepeat = isSwitchRepeat;
        this.interceptMode = interceptMode;
        this.otherPlacesMode = otherPlacesMode;
        this.isSwitchAll = isSwitchAll;
        this.isSwitchHAT = isSwitchHAT;
        this.isSwitchAbroad = isSwitchAbroad;
        this.isSwitchAddressBook = isSwitchAddressBook;
        this.isSwitchStranger = isSwitchStranger;
        this.isSwitchUnknown = isSwitchUnknown;
        this.isSwitchVirtualOperator = isSwitchVirtualOperator;
        this.isSwitch400 = isSwitch400;
        this.isSwitchCornet = isSwitchCornet;
        // The lists are kept by reference, not copied, so a caller that later adds or removes
        // entries changes this object, including its equals and hashCode results.
        this.whiteList = whiteList;
        this.blackList = blackList;
        this.numberList = numberList;
        this.areaCodes = areaCodes;
        this.phoneAreaCodes = phoneAreaCodes;
        this.cloudNumberList = cloudNumberList;
        // The counters are stored as given with no range check, so zero or negative values are
        // accepted.
        this.todayCalls = todayCalls;
        this.todayIntercepts = todayIntercepts;
        this.infoAppName = infoAppName;
        this.infoVersion = infoVersion;
        this.infoInstallerStore = infoInstallerStore;
        this.infoDeviceInfo = infoDeviceInfo;
        this.cloudKey = cloudKey;
        this.isCloudConnected = isCloudConnected;
    }

    @Override
    public final boolean equals(Object other) {
        // The same-instance check returns before any field is touched, so an object equals itself
        // even when some of its fields are null.
        if (this == other) return true;
        // instanceof is false for null, so equals(null) returns false with no separate check; the
        // class is final, so no subclass can make the comparison one-sided.
        if (!(other instanceof Config)) return false;
        Config that = (Config) other;
        if (this.isSwitchRepeat != that.isSwitchRepeat) return false;
        // equals is called on this object's Strings and lists, so those fields must be non-null
        // here; a null on the other object just compares unequal.
        if (!this.interceptMode.equals(that.interceptMode)) return false;
        if (!this.otherPlacesMode.equals(that.otherPlacesMode)) return false;
        if (this.isSwitchAll != that.isSwitchAll) return false;
        if (this.isSwitchHAT != that.isSwitchHAT) return false;
        if (this.isSwitchAbroad != that.isSwitchAbroad) return false;
        if (this.isSwitchAddressBook != that.isSwitchAddressBook) return false;
        if (this.isSwitchStranger != that.isSwitchStranger) return false;
        if (this.isSwitchUnknown != that.isSwitchUnknown) return false;
        if (this.isSwitchVirtualOperator != that.isSwitchVirtualOperator) return false;
        if (this.isSwitch400 != that.isSwitch400) return false;
        if (this.isSwitchCornet != that.isSwitchCornet) return false;
        // ArrayList.equals compares sizes, then elements pairwise in order through
        // PhoneInfo.equals, so lists holding a then b and b then a are unequal.
        if (!this.whiteList.equals(that.whiteList)) return false;
        if (!this.blackList.equals(that.blackList)) return false;
        if (!this.numberList.equals(that.numberList)) return false;
        if (!this.areaCodes.equals(that.areaCodes)) return false;
        if (!this.phoneAreaCodes.equals(that.phoneAreaCodes)) return false;
        if (!this.cloudNumberList.equals(that.cloudNumberList)) return false;
        // The int counters compare by value with !=.
        if (this.todayCalls != that.todayCalls) return false;
        if (this.todayIntercepts != that.todayIntercepts) return false;
        if (!this.infoAppName.equals(that.infoAppName)) return false;
        if (!this.infoVersion.equals(that.infoVersion)) return false;
        if (!this.infoInstallerStore.equals(that.infoInstallerStore)) return false;
        if (!this.infoDeviceInfo.equals(that.infoDeviceInfo)) return false;
        if (!this.cloudKey.equals(that.cloudKey)) return false;
        if (this.isCloudConnected != that.isCloudConnected) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // Boolean.hashCode gives 1231 for true and 1237 for false, so isSwitchRepeat true seeds
        // result with 1231.
        int result = Boolean.hashCode(this.isSwitchRepeat);
        // Each step multiplies by 31 and adds the next field's hash: from 1231 this gives 1231 *
        // 31 = 38161 plus the hash of interceptMode.
        result = result * 31 + this.interceptMode.hashCode();
        result = result * 31 + this.otherPlacesMode.hashCode();
        result = result * 31 + Boolean.hashCode(this.isSwitchAll);
        result = result * 31 + Boolean.hashCode(this.isSwitchHAT);
        result = result * 31 + Boolean.hashCode(this.isSwitchAbroad);
        result = result * 31 + Boolean.hashCode(this.isSwitchAddressBook);
        result = result * 31 + Boolean.hashCode(this.isSwitchStranger);
        result = result * 31 + Boolean.hashCode(this.isSwitchUnknown);
        result = result * 31 + Boolean.hashCode(this.isSwitchVirtualOperator);
        result = result * 31 + Boolean.hashCode(this.isSwitch400);
        result = result * 31 + Boolean.hashCode(this.isSwitchCornet);
        // ArrayList.hashCode folds in each element's hashCode in order, so a PhoneInfo element
        // whose phone or remark is null makes this call throw.
        result = result * 31 + this.whiteList.hashCode();
        result = result * 31 + this.blackList.hashCode();
        result = result * 31 + this.numberList.hashCode();
        result = result * 31 + this.areaCodes.hashCode();
        result = result * 31 + this.phoneAreaCodes.hashCode();
        result = result * 31 + this.cloudNumberList.hashCode();
        // Integer.hashCode returns the value itself, so todayCalls of 5 adds exactly 5.
        result = result * 31 + Integer.hashCode(this.todayCalls);
        result = result * 31 + Integer.hashCode(this.todayIntercepts);
        result = result * 31 + this.infoAppName.hashCode();
        result = result * 31 + this.infoVersion.hashCode();
        result = result * 31 + this.infoInstallerStore.hashCode();
        result = result * 31 + this.infoDeviceInfo.hashCode();
        result = result * 31 + this.cloudKey.hashCode();
        result = result * 31 + Boolean.hashCode(this.isCloudConnected);
        // int arithmetic wraps on overflow without error, so a negative result is normal.
        return result;
    }

    @Override
    public final String toString() {
        // Prints every field in declaration order; lists use their own toString, which shows each
        // PhoneInfo through PhoneInfo.toString, and null fields print as null.
        return "Config(isSwitchRepeat=" + this.isSwitchRepeat + ", interceptMode=" + this.interceptMode + ", otherPlacesMode=" + this.otherPlacesMode + ", isSwitchAll=" + this.isSwitchAll + ", isSwitchHAT=" + this.isSwitchHAT + ", isSwitchAbroad=" + this.isSwitchAbroad + ", isSwitchAddressBook=" + this.isSwitchAddressBook + ", isSwitchStranger=" + this.isSwitchStranger + ", isSwitchUnknown=" + this.isSwitchUnknown + ", isSwitchVirtualOperator=" + this.isSwitchVirtualOperator + ", isSwitch400=" + this.isSwitch400 + ", isSwitchCornet=" + this.isSwitchCornet + ", whiteList=" + this.whiteList + ", blackList=" + this.blackList + ", numberList=" + this.numberList + ", areaCodes=" + this.areaCodes + ", phoneAreaCodes=" + this.phoneAreaCodes + ", cloudNumberList=" + this.cloudNumberList + ", todayCalls=" + this.todayCalls + ", todayIntercepts=" + this.todayIntercepts + ", infoAppName=" + this.infoAppName + ", infoVersion=" + this.infoVersion + ", infoInstallerStore=" + this.infoInstallerStore + ", infoDeviceInfo=" + this.infoDeviceInfo + ", cloudKey=" + this.cloudKey + ", isCloudConnected=" + this.isCloudConnected + ")";
    }

}
