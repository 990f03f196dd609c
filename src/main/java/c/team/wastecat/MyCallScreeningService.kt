/*
 * Screens phone calls for an app whose settings live in the Flutter shared-preferences file, and
 * decides for each incoming call whether to let it ring, reject it or silence it. onScreenCall
 * hands each call to screenIncomingCall. That method loads the settings and lists into a Config,
 * queries a remote number lookup with a two-second wait, and runs an ordered chain of local rules
 * that stops at the first whitelist or block hit. A block goes through checkInterceptRules, which
 * may spare a repeat caller, and then to blockCall, which counts, notifies, reports and answers
 * the call; other outcomes end in allowCall. The companion holds the HTTP helper, the number
 * normalizers and the cloud report used by all these paths.
 */
package c.team.wastecat

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import android.telecom.Call
import android.telecom.CallScreeningService
import android.telecom.CallScreeningService.CallResponse
import android.telephony.PhoneNumberUtils
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import app.callscreen.CloudReportCallback
import app.callscreen.Config
import app.callscreen.FlutterEventSink
import app.callscreen.LatchCallback
import app.callscreen.MatchResult
import app.callscreen.PhoneInfo
import app.callscreen.TaskRunnable
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlin.jvm.internal.Ref

/**
 * The system calls onScreenCall for each call. The incoming path answers through respondToCall via
 * blockCall or allowCall, while outgoing calls return without any response.
 */
class MyCallScreeningService : CallScreeningService() {
    // 拦截动作公共函数
    private fun blockCall(phone: String, time: String, reportTextForCloud: String, callDetails: Call.Details, config: Config) {
        // Uses the same preferences file that the screening path reads, so the counter written
        // here is the one that is counted and reset there.
        val prefs = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        val todayInterceptsKey = "flutter.todayIntercepts"
        // Reads the counter as Int and falls back to Long when the stored value has that type,
        // because getInt throws ClassCastException on a Long. It is then written back as Int.
        val todayIntercepts = try {
            prefs.getInt(todayInterceptsKey, 0)
        } catch (e: ClassCastException) {
            prefs.getLong(todayInterceptsKey, 0L).toInt()
        }
        // apply updates the in-memory preferences at once and writes to disk asynchronously.
        prefs.edit()
            .putInt(todayInterceptsKey, todayIntercepts + 1)
            .apply()

        // 发送最新一条拦截记录到Flutter
        val flutterEngine = FlutterEngine(this)
        // A fresh engine is started with the default Dart entrypoint on every block, and the
        // record goes over a channel bound to that new engine.
        flutterEngine.dartExecutor.executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault())
        val methodChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "c.team.wastecat.MethodChannelFlutter"
        )
        // phone may be the label used for unknown callers rather than a number, and text is the
        // block reason, not a lookup label.
        val argsCb = mapOf(
            "phone" to phone,
            "time" to time,
            "text" to reportTextForCloud
        )
        // After the record is sent, the block is reported with status 1. That report is only
        // enqueued, so it does not delay the call response below.
        methodChannel.invokeMethod("interceptRecord", argsCb, FlutterEventSink(flutterEngine))
        // 上报云端（拦截，status=1）
        reportToCloud(phone, reportTextForCloud, 1, config)
        val message = "猫用户您好，「 $phone 」已经被拦截！"
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Registering a channel whose ID already exists does not change its importance, so
        // repeating this on every block keeps the first settings.
        val notificationChannel = NotificationChannel(
            "c.team.wastecat.channe",
            "拦截通知",
            NotificationManager.IMPORTANCE_DEFAULT
        )
        notificationManager.createNotificationChannel(notificationChannel)
        val builder = NotificationCompat.Builder(
            this,
            "c.team.wastecat.channe"
        ).apply {
            setSmallIcon(R.drawable.notification)
            setContentTitle("拦截了新号码")
            setContentText(message)
            setPriority(NotificationCompat.PRIORITY_HIGH)
            setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            setAutoCancel(true)
        }
        val interceptNotification = builder.build()
        // The fixed notification ID 1 means each new block notification replaces the previous one
        // instead of stacking.
        notificationManager.notify(1, interceptNotification)
        // 根据拦截模式决定具体处理方式（post-notify）
        val response: CallResponse = when (config.interceptMode) {
            "mode1" -> {
                // 挂断并拒接
                val b = CallResponse.Builder()
                // mode1 disallows and rejects the call, and the system skips both its call-log
                // entry and its own notification.
                b.setDisallowCall(true)
                b.setRejectCall(true)
                b.setSkipCallLog(true)
                b.setSkipNotification(true)
                b.build()
            }

            "mode2" -> {
                // 挂断不拒接
                val b = CallResponse.Builder()
                // mode2 differs from mode1 only in setRejectCall(false), so the call is disallowed
                // without being sent as rejected.
                b.setDisallowCall(true)
                b.setRejectCall(false)
                b.setSkipCallLog(true)
                b.setSkipNotification(true)
                b.build()
            }

            "mode3" -> {
                // 静音来电
                val b = CallResponse.Builder()
                // mode3 only silences the ringer. The call is neither disallowed nor kept out of
                // the call log.
                b.setSilenceCall(true)
                b.build()
            }

            else -> {
                // Any other mode string, including an unexpected one, gets the same response as
                // mode1.
                val b = CallResponse.Builder()
                b.setDisallowCall(true)
                b.setRejectCall(true)
                b.setSkipCallLog(true)
                b.setSkipNotification(true)
                b.build()
            }
        }
        // The call is answered only after counting, the Flutter record and the notification, so an
        // exception in those steps reaches onScreenCall before any response is sent.
        respondToCall(callDetails, response)
    }

    // 应答动作公共函数
    private fun allowCall(callDetails: Call.Details) {
        // A builder with no flags set yields a response that lets the call proceed normally.
        val response = CallResponse.Builder().build()
        respondToCall(callDetails, response)
    }

    override fun onScreenCall(callDetails: Call.Details) {
        // Any exception from screening ends up here, for example a JSONException from a malformed
        // list preference.
        try {
            screenIncomingCall(callDetails)
        } catch (
            e: Exception
        ) {
            Log.e("MyCallScreeningService", "来电筛选处理异常，默认放行", e)
            // Only incoming calls get this fallback. runCatching drops any failure of the fallback
            // itself, so it is not rethrown.
            if (callDetails.callDirection == Call.Details.DIRECTION_INCOMING) {
                runCatching {
                    allowCall(callDetails)
                }
            }
        }
    }

    private fun screenIncomingCall(callDetails: Call.Details) {
        // Outgoing calls are only logged and get no respondToCall. Directions that are neither
        // incoming nor outgoing fall through both branches.
        if (callDetails.callDirection == Call.Details.DIRECTION_OUTGOING) {
            val phoneNumber = callDetails.handle.schemeSpecificPart ?: ""
            val normalizedNumber = PhoneNumberUtils.normalizeNumber(phoneNumber)
            Log.d("MyCallScreeningService", "去电号码：$normalizedNumber - 不显示悬浮窗")
            return
        } else if (callDetails.callDirection == Call.Details.DIRECTION_INCOMING) {
            // 读取sharedPreferences中的配置参数
            val prefs: SharedPreferences =
                this.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            // These defaults apply when the Flutter side has never written a key: protection off,
            // mode1, and otherPlacesMode "close".
            val isSwitchRepeat = prefs.getBoolean("flutter.isSwitchRepeat", false)
            val interceptMode = prefs.getString("flutter.interceptMode", "mode1")
            val otherPlacesMode = prefs.getString("flutter.otherPlacesMode", "close")
            val isSwitchAll = prefs.getBoolean("flutter.isSwitchAll", false)
            val isSwitchHAT = prefs.getBoolean("flutter.isSwitchHAT", false)
            val isSwitchAbroad = prefs.getBoolean("flutter.isSwitchAbroad", false)
            val isSwitchAddressBook = prefs.getBoolean("flutter.isSwitchAddressBook", false)
            val isSwitchStranger = prefs.getBoolean("flutter.isSwitchStranger", false)
            val isSwitchUnknown = prefs.getBoolean("flutter.isSwitchUnknown", false)
            val isSwitchVirtualOperator = prefs.getBoolean("flutter.isSwitchVirtualOperator", false)
            val isSwitch400 = prefs.getBoolean("flutter.isSwitch400", false)
            val isSwitchCornet = prefs.getBoolean("flutter.isSwitchCornet", false)

            // The list preferences are JSON array strings. The "[]" default makes an absent list
            // parse as empty.
            val whiteList = prefs.getString("flutter.whiteList", "[]")
            val blackList = prefs.getString("flutter.blackList", "[]")
            val numberList = prefs.getString("flutter.numberList", "[]")
            val areaCodes = prefs.getString("flutter.areaCodes", "[]")
            val phoneAreaCodes = prefs.getString("flutter.phoneAreaCodes", "[]")
            val cloudNumberList = prefs.getString("flutter.cloudNumberList", "[]")

            // 读取info信息
            val infoAppName = prefs.getString("flutter.info_appName", "")
            val infoVersion = prefs.getString("flutter.info_version", "")
            val infoInstallerStore = prefs.getString("flutter.info_installerStore", "")
            val infoDeviceInfo = prefs.getString("flutter.info_deviceInfo", "")
            val cloudKey = prefs.getString("flutter.cloudKey", "")
            val isCloudConnected = prefs.getBoolean("flutter.isCloudConnected", false)

            // 调试日志：读取到的info数据
            Log.d("MyCallScreeningService", "读取到的info数据:")
            Log.d("MyCallScreeningService", "infoAppName: $infoAppName")
            Log.d("MyCallScreeningService", "infoVersion: $infoVersion")
            Log.d("MyCallScreeningService", "infoInstallerStore: $infoInstallerStore")
            Log.d("MyCallScreeningService", "infoDeviceInfo: $infoDeviceInfo")
            // 密钥不写入日志，只显示是否已配置
            Log.d("MyCallScreeningService", "cloudKey: ${if (cloudKey.isNullOrEmpty()) cloudKey else "***"}")
            Log.d("MyCallScreeningService", "isCloudConnected: $isCloudConnected")

            // 统计数据：todayCalls/todayIntercepts（兼容旧的Long存储）
            val todayCallsKey = "flutter.todayCalls"
            val todayInterceptsKey = "flutter.todayIntercepts"
            // These counts go into Config before the daily reset below. On the first call of a new
            // day, Config therefore still carries the previous values.
            val todayCalls = try {
                prefs.getInt(todayCallsKey, 0)
            } catch (e: ClassCastException) {
                prefs.getLong(todayCallsKey, 0L).toInt()
            }
            val todayIntercepts = try {
                prefs.getInt(todayInterceptsKey, 0)
            } catch (e: ClassCastException) {
                prefs.getLong(todayInterceptsKey, 0L).toInt()
            }

            // 解析白名单、黑名单、号码拦截列表
            val whiteListJson = JSONArray(whiteList)
            val whiteListArr = ArrayList<PhoneInfo>()
            for (i in 0 until whiteListJson.length()) {
                val item = whiteListJson.getJSONObject(i)
                whiteListArr.add(PhoneInfo(item.getString("phone"), item.getString("remark")))
            }
            val blackListJson = JSONArray(blackList)
            val blackListArr = ArrayList<PhoneInfo>()
            for (i in 0 until blackListJson.length()) {
                val item = blackListJson.getJSONObject(i)
                blackListArr.add(PhoneInfo(item.getString("phone"), item.getString("remark")))
            }
            val numberListJson = JSONArray(numberList)
            val numberListArr = ArrayList<PhoneInfo>()
            for (i in 0 until numberListJson.length()) {
                val item = numberListJson.getJSONObject(i)
                numberListArr.add(PhoneInfo(item.getString("phone"), item.getString("remark")))
            }
            // The area-code lists are plain string arrays, read element by element with getString.
            val areaCodesJson = JSONArray(areaCodes)
            val areaCodesArr = ArrayList<String>()
            for (i in 0 until areaCodesJson.length()) {
                areaCodesArr.add(areaCodesJson.getString(i))
            }
            val phoneAreaCodesJson = JSONArray(phoneAreaCodes)
            val phoneAreaCodesArr = ArrayList<String>()
            for (i in 0 until phoneAreaCodesJson.length()) {
                phoneAreaCodesArr.add(phoneAreaCodesJson.getString(i))
            }
            val cloudNumberListJson = JSONArray(cloudNumberList)
            val cloudNumberListArr = ArrayList<String>()
            for (i in 0 until cloudNumberListJson.length()) {
                cloudNumberListArr.add(cloudNumberListJson.getString(i))
            }
            // Arguments are positional, so their order must match the Config constructor exactly.
            // Many neighbours share a type, and a swap would still compile.
            val config = Config(
                isSwitchRepeat, interceptMode.toString(),
                otherPlacesMode.toString(),
                isSwitchAll,
                isSwitchHAT,
                isSwitchAbroad,
                isSwitchAddressBook,
                isSwitchStranger,
                isSwitchUnknown,
                isSwitchVirtualOperator,
                isSwitch400,
                isSwitchCornet,
                whiteListArr,
                blackListArr,
                numberListArr,
                areaCodesArr,
                phoneAreaCodesArr,
                cloudNumberListArr,
                todayCalls,
                todayIntercepts,
                infoAppName.toString(),
                infoVersion.toString(),
                infoInstallerStore.toString(),
                infoDeviceInfo.toString(),
                cloudKey.toString(),
                isCloudConnected
            )
            Log.d("MyCallScreeningService", "号码 ${config}")
            // phone is the raw handle text, and phone1 keeps only dialable characters. For
            // example, "+86 138-1234-5678" becomes "+8613812345678", with the leading plus kept.
            val phone = callDetails.handle.schemeSpecificPart ?: ""
            val phone1 = PhoneNumberUtils.normalizeNumber(phone)
            // time uses the same pattern that checkInterceptRules uses to parse stored records, so
            // a mismatch would make those records unreadable.
            val time =
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
            val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
            Log.d("MyCallScreeningService", "来电号码：$phone1  时间：$time")

            // === 重置统计（每日切换时清零） ===
            val prefs2 = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            val lastStatsDateKey = "flutter.lastStatsDate"
            val lastStatsDate = prefs2.getString(lastStatsDateKey, "")
            // The reset compares local date strings, so it happens on the first screened call of a
            // day rather than at midnight. An empty stored date also triggers it.
            if (lastStatsDate != today) {
                prefs2.edit()
                    .putInt(todayCallsKey, 0)
                    .putInt(todayInterceptsKey, 0)
                    .putString(lastStatsDateKey, today)
                    .apply()
                Log.d("MyCallScreeningService", "日期变化，清零统计数据，当前日期：$today")
            }
            // 本地 todayCalls 统计
            val todayCalls2 = try {
                prefs2.getInt(todayCallsKey, 0)
            } catch (e: ClassCastException) {
                prefs2.getLong(todayCallsKey, 0L).toInt()
            }
            prefs2.edit()
                .putInt(todayCallsKey, todayCalls2 + 1)
                .apply()

            // With protection off, the call is allowed before any contact lookup or network
            // request takes place.
            if (!config.isSwitchAll) {
                Log.d("MyCallScreeningService", "没有打开骚扰防护")
                allowCall(callDetails)
                return
            }

            // 未知号码（空号码、unknown 或规范化后为空）
            if (phone.isBlank() || phone.equals("unknown", ignoreCase = true) || phone1.isEmpty()) {
                if (config.isSwitchUnknown) {
                    Log.d("MyCallScreeningService", "未知号码")
                    blockCall("未知号码", time, "未知号码拦截", callDetails, config)
                } else {
                    allowCall(callDetails)
                }
                return
            }

            // 联系人匹配：默认视为不可用，查询成功后才改为命中/未命中
            var contactsMatchResult = MatchResult.UNAVAILABLE
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.READ_CONTACTS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                Log.w("MyCallScreeningService", "联系人权限不可用，跳过联系人规则")
            } else {
                try {
                    // 1) 获取号码的候选变体
                    val candidates = getPhoneVariants(phone1)

                    // 2) 逐一查询 PhoneLookup，全部未命中时为未命中
                    var matched = false
                    for (p in candidates) {
                        val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(p))
                        val cursor = contentResolver.query(
                            uri,
                            arrayOf(ContactsContract.PhoneLookup._ID),
                            null,
                            null,
                            null
                        ) ?: continue
                        if (cursor.use { it.moveToFirst() }) {
                            matched = true
                            break
                        }
                    }
                    // This is reached only when every query completed. An exception leaves the
                    // result UNAVAILABLE, which makes inContacts false.
                    contactsMatchResult = if (matched) MatchResult.MATCHED else MatchResult.NOT_MATCHED
                } catch (e: SecurityException) {
                    Log.w("MyCallScreeningService", "联系人权限已被系统回收", e)
                } catch (e: Exception) {
                    Log.e("MyCallScreeningService", "联系人查询失败", e)
                }
            }

            // 白名单检查（优先级最高）
            var isWhitelisted = false
            val inContacts = (contactsMatchResult == MatchResult.MATCHED)
            // With the address book switch off, a contact is whitelisted. With it on, the same
            // match instead triggers the contact block rule further down.
            if (!isSwitchAddressBook && inContacts) {
                Log.d("MyCallScreeningService", "来电匹配通讯录白名单")
                isWhitelisted = true
            }
            if (!isWhitelisted) {
                // The white list matches by substring: an entry "12345678" matches
                // "+861234567890". An entry with an empty phone matches every number.
                for (phoneInfo in config.whiteList) {
                    if (phone1.contains(phoneInfo.phone)) {
                        Log.d("MyCallScreeningService", "号码 $phone1 匹配白名单中的号码 ${phoneInfo.phone}")
                        isWhitelisted = true
                        break
                    }
                }
            }

            // 去掉+86、86、0086前缀
            val phoneStruct = Pattern.compile("^((\\+86)|86|0086)").matcher(phone1).replaceFirst("")

            // The request carries the number without its China prefix, so "+8613812345678" is sent
            // as "13812345678". JSONObject.quote escapes each value so the body stays valid JSON.
            val postData =
                "{\"phone\": ${JSONObject.quote(phoneStruct)}, \"device_info\": ${JSONObject.quote(config.infoDeviceInfo)}, \"app_version\": ${JSONObject.quote(config.infoVersion)}}"

            // 调试日志：POST数据内容
            Log.d("MyCallScreeningService", "$postData")

            // 使用CountDownLatch同步等待异步请求完成（最多2秒）
            val responseHolder = Ref.ObjectRef<JSONObject>()
            // The lookup runs on an OkHttp thread while this thread blocks on the latch, so the
            // result can feed the rules below. It is fetched even for whitelisted numbers, because
            // the final lookup step still applies to them.
            val latch = CountDownLatch(1)

            val url = "$apiBase/api/v1/get/WasteCat/FindPhoneInfo"
            postJsonRequest(url, postData, LatchCallback(responseHolder, latch))

            // After two seconds without an answer, responseHolder.element is still null. That is handled
            // the same as a failed request.
            latch.await(2, TimeUnit.SECONDS)

            // Null means no usable result. In the otherPlacesMode check, null blocks a mobile
            // number; the mobile-area rule and the final lookup step simply do not fire.
            val responseJson: JSONObject? = responseHolder.element

            // 初始化拦截标志
            var blockCall = false
            // This local flag shadows the method of the same name. Each rule below runs only while
            // the flag is false and no whitelist hit exists, so the first matching rule sets the
            // reason.
            var blockReason = ""
            // 只有未命中白名单时，才判断一键防护（关闭时跳过）
            if (!isWhitelisted && config.otherPlacesMode != "close") {
                // 1. 短号匹配
                val phoneStruct = stripCountryCode(phone1)
                // After stripping, a number of at most six digits, such as "12345", is
                // whitelisted. That also exempts it from every later rule, including the service
                // short-number rule.
                val shortPattern = Pattern.compile("^\\d+$")
                if (shortPattern.matcher(phoneStruct).matches() && phoneStruct.length <= 6) {
                    Log.d("MyCallScreeningService", "号码 $phone1 是短号，一键防护放行")
                    // 短号按白名单处理，跳过后续拦截规则
                    isWhitelisted = true
                } else {
                    // 2. 仅大陆手机号（11位且以1开头）才按归属地判断
                    // Only an 11-digit number starting 13 to 19, after country-code stripping,
                    // gets the province check. Every other number is blocked in this mode.
                    val isChineseMobile =
                        Pattern.compile("^1[3-9]\\d{9}$").matcher(phoneStruct).matches()
                    if (isChineseMobile) {
                        var locMatch = false
                        // otherPlacesMode is compared directly with the Province string from the
                        // lookup. Only code 0, IsHave 1 and an exact match spare the call; a
                        // failed or late lookup blocks it.
                        if (responseJson != null) {
                            if (responseJson.optInt("code", 999) == 0) {
                                val data = responseJson.optJSONObject("data")
                                val dataIsHave = data?.optInt("IsHave", 0) ?: 0
                                val phoneProvince = data?.optString("Province", "") ?: ""
                                if (dataIsHave == 1 && config.otherPlacesMode == phoneProvince) {
                                    locMatch = true
                                }
                            }
                        } else {
                            Log.d("MyCallScreeningService", "请求手机号归属地失败")
                        }
                        if (locMatch) {
                            // 归属地与设置一致，按白名单处理
                            isWhitelisted = true
                        } else {
                            Log.d("MyCallScreeningService", "号码 $phone1 一键防护给拦截了")
                            blockCall = true
                            blockReason = "一键防护"
                        }
                    } else {
                        Log.d("MyCallScreeningService", "号码 $phone1 一键防护给拦截了")
                        blockCall = true
                        blockReason = "一键防护"
                    }
                }
            }

            // 黑名单检查
            if (!isWhitelisted && !blockCall) {
                // Black list entries must equal the normalized number exactly, unlike the white
                // list's substring match. An entry stored with "+86" therefore does not match a
                // call that arrives without it.
                for (phoneInfo in config.blackList) {
                    if (phone1 == phoneInfo.phone) {
                        Log.d("MyCallScreeningService", "号码 $phone1 匹配黑名单中的号码 ${phoneInfo.phone}")
                        blockCall = true
                        blockReason = "黑名单"
                        break
                    }
                }
            }
            // 号码拦截列表检查（按号段前缀匹配）
            if (!isWhitelisted && !blockCall) {
                // This is a prefix match on the normalized, unstripped number, so an entry "170"
                // catches "17012345678" but not "+8617012345678".
                for (numberPattern in config.numberList) {
                    if (phone1.startsWith(numberPattern.phone)) {
                        Log.d("MyCallScreeningService", "号码 $phone1 匹配号段拦截中的号段 ${numberPattern.phone}")
                        blockCall = true
                        blockReason = "号段拦截"
                        break
                    }
                }
            }
            // 座机地区拦截（按区号前缀匹配）
            if (!isWhitelisted && !blockCall) {
                // Area codes are compared as prefixes of the normalized number as it arrived,
                // without removing any country code.
                for (areaCode in config.areaCodes) {
                    if (phone1.startsWith(areaCode)) {
                        Log.d("MyCallScreeningService", "号码 $phone1 匹配地区拦截中的号段 $areaCode")
                        blockCall = true
                        blockReason = "座机拦截"
                        break
                    }
                }
            }
            // 手机号地区拦截（使用号码库返回的归属地）
            if (!isWhitelisted && (!blockCall) && phone1.length >= 11) {
                // This rule needs at least 11 characters and a lookup with code 0 and IsHave 1,
                // and then AreaZone must equal a configured entry. The loop has no break, so
                // duplicate entries just reassign the same reason.
                if (responseJson != null) {
                    if (responseJson.optInt("code", 999) == 0) {
                        val data = responseJson.optJSONObject("data")
                        val apiIsHave = data?.optInt("IsHave", 0) ?: 0
                        val areaZone = data?.optString("AreaZone", "") ?: ""
                        if (apiIsHave == 1) {
                            for (phoneAreaCode in config.phoneAreaCodes) {
                                if (areaZone == phoneAreaCode) {
                                    Log.d("MyCallScreeningService", "号码 $phone1 匹配到归属地拦截")
                                    blockCall = true
                                    blockReason = "手机拦截"
                                }
                            }
                        }
                    }
                } else {
                    Log.d("MyCallScreeningService", "请求手机号归属地失败")
                }
            }

            // 港澳台拦截（只使用规范化后的号码判断）
            if (!isWhitelisted && !blockCall && isSwitchHAT && phone1.length >= 8) {
                // normalizeNumber keeps a leading plus, so each region is tested with bare, "00"
                // and "+" prefixes. The switch and length checks in the later branches restate the
                // outer condition.
                if (phone1.startsWith("852") || phone1.startsWith("00852") || phone1.startsWith("+852")) {
                    Log.d("MyCallScreeningService", "号码 $phone1 匹配到香港拦截")
                    blockCall = true
                    blockReason = "港澳台拦截-香港"
                }
                if (!blockCall && isSwitchHAT && (phone1.startsWith("853") || phone1.startsWith("00853") || phone1.startsWith(
                        "+853"
                    )) && phone1.length >= 8
                ) {
                    Log.d("MyCallScreeningService", "号码 $phone1 匹配到澳门拦截")
                    blockCall = true
                    blockReason = "港澳台拦截-澳门"
                }
                if (!blockCall && isSwitchHAT && (phone1.startsWith("886") || phone1.startsWith("00886") || phone1.startsWith(
                        "+886"
                    )) && phone1.length >= 8
                ) {
                    Log.d("MyCallScreeningService", "号码 $phone1 匹配到台湾拦截")
                    blockCall = true
                    blockReason = "港澳台拦截-台湾"
                }
            }
            // 境外拦截（只拦截带国际前缀且不属于中国的号码）
            if (!isWhitelisted && !blockCall && isSwitchAbroad && phone1.length >= 9) {
                // 判断是否为中国号码（+86、+886、+853、+852、0086、00886、00853、00852）
                val isDomestic =
                    phone1.startsWith("+86") ||
                            phone1.startsWith("+886") ||
                            phone1.startsWith("+853") ||
                            phone1.startsWith("+852") ||
                            phone1.startsWith("0086") ||
                            phone1.startsWith("00886") ||
                            phone1.startsWith("00853") ||
                            phone1.startsWith("00852")
                // 不带国际前缀的号码直接跳过
                if (!(phone1.startsWith("+") || phone1.startsWith("00"))) {
                    // Numbers without "+" or "00" are never blocked by this rule. With a prefix,
                    // "+14155550100" is blocked, while "+8613812345678" and "00852…" are not.
                    Log.d("MyCallScreeningService", "号码 $phone1 为中国号码，不拦截")
                } else if (!isDomestic) {
                    Log.d("MyCallScreeningService", "号码 $phone1 匹配到海外拦截")
                    blockCall = true
                    blockReason = "境外拦截"
                }
            }
            // 虚拟运营商拦截（判断规范化后的号码）
            if (!isWhitelisted && !blockCall && isSwitchVirtualOperator && phone1.length >= 8) {
                // The five prefixes repeat under each China prefix form, because phone1 still
                // carries whatever country code it arrived with.
                val virtualOperatorPrefixes = listOf(
                    "162",
                    "165",
                    "167",
                    "170",
                    "171",
                    "86162",
                    "86165",
                    "86167",
                    "86170",
                    "86171",
                    "+86162",
                    "+86165",
                    "+86167",
                    "+86170",
                    "+86171",
                    "0086162",
                    "0086165",
                    "0086167",
                    "0086170",
                    "0086171"
                )
                if (virtualOperatorPrefixes.any { phone1.startsWith(it) }) {
                    Log.d("MyCallScreeningService", "号码 $phone1 匹配到虚拟运营商拦截")
                    blockCall = true
                    blockReason = "虚拟运营商拦截"
                }
            }
            // 400 拦截（判断规范化后的号码）
            if (!isWhitelisted && !blockCall && isSwitch400 && phone1.length >= 8) {
                // This uses the same four prefix forms as the virtual operator list. The minimum
                // length of eight excludes shorter numbers that start with 400.
                if (phone1.startsWith("400") || phone1.startsWith("86400") || phone1.startsWith("+86400") || phone1.startsWith(
                        "0086400"
                    )
                ) {
                    Log.d("MyCallScreeningService", "号码 $phone1 匹配到 400 拦截")
                    blockCall = true
                    blockReason = "400 客服拦截"
                }
            }
            // 服务短号（95/96 开头）拦截（规范化后的号码，长度小于等于8视为短号）
            if (!isWhitelisted && !blockCall && isSwitchCornet && phone1.length <= 8) {
                // Only numbers of at most eight characters are checked. When otherPlacesMode is
                // not "close", numbers of six digits or fewer were already whitelisted, so this
                // rule then only sees seven or eight characters.
                if (phone1.startsWith("95") || phone1.startsWith("96")) {
                    Log.d("MyCallScreeningService", "号码 $phone1 匹配到短号拦截")
                    blockCall = true
                    blockReason = "服务短号拦截"
                }
            }
            // 手机号通讯录拦截
            if (!isWhitelisted && !blockCall && isSwitchAddressBook && inContacts) {
                // This rule runs only with the address book switch on, the same switch whose off
                // state makes contacts whitelisted.
                Log.d("MyCallScreeningService", "来电匹配通讯录拦截规则")
                blockCall = true
                blockReason = "通讯录拦截"
            }
            // 陌生人拦截（未保存到通讯录）
            // 使用先前完成的联系人匹配阶段的结果
            if (!isWhitelisted && !blockCall && config.isSwitchStranger) {
                // MATCHED does nothing, and UNAVAILABLE (missing permission or a failed query)
                // never blocks.
                when (contactsMatchResult) {
                    MatchResult.MATCHED -> {
                    }
                    MatchResult.NOT_MATCHED -> {
                        Log.d("MyCallScreeningService", "号码 $phone1 触发了陌生人拦截")
                        blockCall = true
                        blockReason = "陌生人拦截"
                    }
                    MatchResult.UNAVAILABLE -> {
                        Log.w("MyCallScreeningService", "联系人状态不可用，跳过陌生人拦截")
                    }
                }
            }
            if (blockCall) {
                // Every local rule hit goes through the repeat check together with the lookup
                // result, so a spared call can still show its label.
                checkInterceptRules(phone1, blockReason, callDetails, config, time, responseJson)
                return
            }
            // 未命中任何本地拦截规则：按号码库结果处理

            if (responseJson == null) {
                // 请求失败或超时，默认放行（状态0）
                reportToCloud(phone1, "", 0, config)
                Log.d("MyCallScreeningService", "号码库查询失败，不会拦截")
                allowCall(callDetails)
                return
            }
            // No local rule matched by this point. Each early return below reports status 0 and
            // allows the call.
            val code = responseJson.optInt("code", 999)
            if (code != 0) {
                reportToCloud(phone1, "", 0, config)
                Log.d("MyCallScreeningService", "号码库查询失败，code: $code")
                allowCall(callDetails)
                return
            }
            val data = responseJson.optJSONObject("data")
            val text = data?.optString("Text", "") ?: ""
            Log.d("MyCallScreeningService", "号码库 $text")
            // A code of 0 with a missing data object also gives an empty text and takes this
            // branch.
            if (text == "") {
                // code=0 但 Text 为空：正常放行
                reportToCloud(phone1, "", 0, config)
                Log.d("MyCallScreeningService", "号码库返回的Text为空")
                allowCall(callDetails)
                return
            }
            // 1) 云端拦截分类：若在 cloudNumberList 中，除白名单外按拦截规则处理
            if (config.cloudNumberList.contains(text)) {
                // Text acts as a category label and is matched exactly against the cloudNumberList
                // entries. A whitelisted number in such a category gets the floating window and is
                // allowed, but it is not reported.
                Log.d("MyCallScreeningService", "号码 $phone1 被 cloudNumberList 配置拦截了")
                if (isWhitelisted) {
                    Log.d("MyCallScreeningService", "号码 $phone1 在白名单中，云端号码库拦截失效")
                    showFloatingWindow(phone1, text)
                    allowCall(callDetails)
                    return
                }
                // The reason is prefixed so that the block record and the report can be told apart
                // from local rule reasons.
                checkInterceptRules(phone1, "号码库-$text", callDetails, config, time, responseJson)
                return
            }
            // 2) 非云端分类：显示悬浮窗并放行（状态0）
            reportToCloud(phone1, text, 0, config)
            // Any other non-empty label is reported as allowed and shown in the floating window.
            showFloatingWindow(phone1, text)
            allowCall(callDetails)
            return
        }
    }

    /**
     * Decides whether to block or spare a call that a rule has already flagged. blockReason is
     * passed unchanged to blockCall.
     */
    private fun checkInterceptRules(
        phone1: String,
        blockReason: String,
        callDetails: Call.Details,
        config: Config,
        time: String,
        responseJson: JSONObject?
    ) {
        // 重复拦截逻辑：检查是否需要执行拦截
        val shouldBlock: Boolean
        // With the repeat switch off, every flagged call is blocked.
        if (config.isSwitchRepeat) {
            // 从 FlutterSharedPreferences 中检查拦截记录
            val flutterPrefs = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            // The record list is a JSON array of objects with phone and time strings, and this
            // code only reads it.
            val recordJson = flutterPrefs.getString("flutter.interceptRecord", null)
            // 3 serves only as a marker. cancelBlockReason is either 0 or 3, and once set it stays
            // set.
            val repeatIntercept = 3
            var cancelBlockReason = 0
            if (recordJson != null) {
                try {
                    val recordArray = org.json.JSONArray(recordJson)
                    val timeFormat =
                        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                    val now = System.currentTimeMillis()
                    for (i in 0 until recordArray.length()) {
                        val obj = recordArray.getJSONObject(i)
                        val recordPhone = obj.optString("phone")
                        val recordTimeStr = obj.optString("time")
                        // A time that cannot be parsed skips that record instead of failing. The
                        // format matches the time string this class passes to blockCall.
                        val recordTime = timeFormat.parse(recordTimeStr)?.time ?: continue
                        // For example, a record 150 seconds old gives diff 150000, inside the
                        // 180000 ms window, so the call is spared; at 200 seconds it is blocked.
                        // Only records whose phone equals phone1 exactly count.
                        val diff = now - recordTime
                        // 三分钟内有同号码的拦截记录，视为二次拨打
                        if (phone1 == recordPhone && diff <= 3 * 60 * 1000 && cancelBlockReason == 0) {
                            cancelBlockReason = repeatIntercept
                        }
                    }
                } catch (e: Exception) {
                    // Any other error, such as malformed JSON, resets the marker, so the call is
                    // blocked.
                    e.printStackTrace()
                    println("处理记录数据时出错: ${e.message}")
                    cancelBlockReason = 0
                }
            }
            // 根据三分钟内是否有拨打记录决定是否执行拦截
            if (cancelBlockReason == repeatIntercept) {
                shouldBlock = false
                Log.d("MyCallScreeningService", "号码 $phone1 三分钟内拨打了第二次，不会拦截")
            } else {
                shouldBlock = true
                Log.d("MyCallScreeningService", "号码 $phone1 三分钟内没有拨打第二次，会拦截")
            }
        } else {
            // 不开启重复拦截，直接执行拦截
            shouldBlock = true
        }

        // 根据重复拦截结果决定是否执行后续操作
        if (shouldBlock) {
            blockCall(phone1, time, blockReason, callDetails, config)
        } else {
            // 不拦截时，根据云端查询结果决定显示悬浮窗
            if (responseJson != null && responseJson.optInt("code", 999) == 0) {
                // code = 0，提取Text字段
                val data = responseJson.optJSONObject("data")
                val text = data?.optString("Text", "") ?: ""
                // text is never null here, so this is only an emptiness check.
                if (!text.isNullOrEmpty()) {
                    reportToCloud(phone1, text, 0, config)
                    showFloatingWindow(phone1, text)
                } else {
                    reportToCloud(phone1, "", 0, config)
                }
            } else {
                // 其他情况（code ≠ 0 或没有响应），不显示悬浮窗
                reportToCloud(phone1, "", 0, config)
            }
            allowCall(callDetails)
        }
    }

    /**
     * The intent carries the number and the label under action ACTION_SHOW_WINDOW. The catch
     * covers only building and posting; anything thrown when the runnable runs five seconds later
     * is not caught here.
     */
    private fun showFloatingWindow(
        phoneNumber: String, markContent: String
    ) {
        try {
            val serviceIntent = Intent(this, FloatingWindowService::class.java).apply {
                action = "ACTION_SHOW_WINDOW"
                putExtra("phone_number", phoneNumber)
                putExtra("mark_content", markContent)
            }

            // 延迟5秒后启动FloatingWindowService
            android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(TaskRunnable(2, this, serviceIntent), 5000) // 5000毫秒 = 5秒
        } catch (e: Exception) {
            Log.e("MyCallScreeningService", "启动FloatingWindowService失败: ${e.message}")
        }
    }


    /**
     * These helpers need no service instance. apiBase is read again on each access, so changing
     * the system property affects the next request.
     */
    companion object {
        // 接口根地址：JVM 属性 wastecat.api.base，未设置时为线上地址
        val apiBase: String
            get() = System.getProperty("wastecat.api.base", "https://api.host.example")

        /**
         * Sends json as a POST body and returns at once. callback runs later on an OkHttp thread
         * with the parsed object, or with null on network failure, an absent body or a body that
         * is not a JSON object. The HTTP status is not checked.
         */
        fun postJsonRequest(url: String, json: String, callback: (JSONObject?) -> Unit) {
            // 创建 OkHttpClient 实例
            val okHttpClient = OkHttpClient()
            val mediaType = "application/json; charset=utf-8".toMediaType()
            val body = json.toRequestBody(mediaType)
            // 构建 POST 请求
            val newRequest = Request.Builder()
                .url(
                    // 处理URL中的协议部分，将ws:或wss:转换为http:或https:
                    url.replaceFirst(
                        Regex("^wss?:", RegexOption.IGNORE_CASE),
                        if (url.startsWith("wss", ignoreCase = true)) "https:" else "http:"
                    )
                )
                .post(body)
                .build()
            // A new client is created per request. Each request ends in exactly one callback
            // invocation, from either onFailure or onResponse.
            okHttpClient.newCall(newRequest).enqueue(object : Callback {
                override fun onFailure(call: okhttp3.Call, e: IOException) {
                    callback(null)
                }

                override fun onResponse(call: okhttp3.Call, response: Response) {
                    // string() reads the whole body and closes it, which also releases the
                    // response.
                    val responseBody = response.body?.string()
                    val result = try {
                        if (responseBody != null) JSONObject(responseBody) else null
                    } catch (e: JSONException) {
                        null
                    }
                    callback(result)
                }
            })
        }

        // 将传入号码转换为候选变体（原样、规范化、去国别码），用于 PhoneLookup 查询
        fun getPhoneVariants(raw: String): ArrayList<String> {
            // For example, " +86 138-1234-5678 " gives "+86 138-1234-5678", "+8613812345678" and
            // "13812345678". The linked set drops duplicates while keeping this order, and empty
            // forms are filtered out.
            val trimmed = raw.trim()
            val plus = PhoneNumberUtils.normalizeNumber(trimmed) // 规范化号码（去掉分隔符）
            val stripped = stripCountryCode(plus) // 去掉国别码
            val ordered = linkedSetOf(trimmed, plus, stripped)
            return ordered.filterTo(ArrayList()) { it.isNotEmpty() }
        }

        fun stripCountryCode(phone: String): String {
            // 先规范化手机号
            val normalizedPhone = PhoneNumberUtils.normalizeNumber(phone)
            // 使用正则表达式去除+86、86、0086开头
            val pattern = Pattern.compile("^((\\+86)|86|0086)")
            val matcher = pattern.matcher(normalizedPhone)
            return matcher.replaceFirst("")
        }

        /**
         * Reports one call outcome. It returns silently unless the cloud is connected and the key
         * is non-empty and at least 100 characters long.
         */
        fun reportToCloud(number: String, result: String, status: Int, config: Config) {
            // 上报云端号码逻辑
            // status: 0（放行），1（拦截）
            val cloudKey = config.cloudKey
            val isCloudConnected = config.isCloudConnected

            // 条件判断：只有当云端连接成功且有密钥时才发送
            if (!isCloudConnected) {
                Log.d("MyCallScreeningService", "云端未连接，跳过上报")
                return
            }

            // 检查CloudKey是否存在
            if (cloudKey.isEmpty()) {
                Log.d("MyCallScreeningService", "云端密钥为空，跳过上报")
                return
            }

            // 检查CloudKey长度（至少100位）
            if (cloudKey.length < 100) {
                Log.d("MyCallScreeningService", "云端密钥长度不足100位，跳过上报")
                return
            }

            // The quoted key is kept so the log line can replace exactly that JSON token with
            // "***".
            val quotedKey = JSONObject.quote(cloudKey)
            // The payload is assembled by hand. quote escapes each string value, and status is
            // inserted as a bare number.
            val payload = """{
            "key": $quotedKey,
            "phone": ${JSONObject.quote(number)},
            "text": ${JSONObject.quote(result)},
            "device_id": ${JSONObject.quote(config.infoDeviceInfo)},
            "app_version": ${JSONObject.quote(config.infoVersion)},
            "status": $status
        }"""
            // 日志中隐藏密钥
            Log.d("MyCallScreeningService", "上报云端号码: ${payload.replace(quotedKey, "\"***\"")}")
            val url = "$apiBase/api/v1/add/WasteCat/ReportCloudPhone"
            // Fire and forget: CloudReportCallback logs the outcome, and a failed report is not retried.
            postJsonRequest(url, payload, CloudReportCallback())
        }
    }
}
