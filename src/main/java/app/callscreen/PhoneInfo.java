/*
 * Pairs a phone string with a remark string and compares by value. Config keeps lists of these, so
 * its equals and hashCode depend on this class.
 */
package app.callscreen;

import kotlin.jvm.internal.Intrinsics;

/**
 * 手机信息
 */
public final class PhoneInfo {

    public final String phone;

    public final String remark;

    public PhoneInfo(String phone, String remark) {
        this.phone = phone;
        this.remark = remark;
    }

    @Override
    public final boolean equals(Object other) {
        // The same-instance check returns true before either field is compared.
        if (this == other) return true;
        if (!(other instanceof PhoneInfo)) return false;
        PhoneInfo that = (PhoneInfo) other;
        // equals compares through Intrinsics.areEqual, while hashCode calls phone.hashCode and
        // remark.hashCode directly. Hashing therefore needs both to be non-null.
        if (!Intrinsics.areEqual(this.phone, that.phone)) return false;
        if (!Intrinsics.areEqual(this.remark, that.remark)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // Example: phone "1" and remark "a" give 49 * 31 + 97 = 1616.
        int result = this.phone.hashCode();
        result = result * 31 + this.remark.hashCode();
        return result;
    }

    @Override
    public final String toString() {
        return "PhoneInfo(phone=" + this.phone + ", remark=" + this.remark + ")";
    }

}
