/*
 * Gathers helpers for an Android app that lists VPN servers: reading the app's own package
 * version, building a plain-text device report, counting the files in a folder, checking for an
 * OpenVPN client, and turning country or area text into display names. Server records are
 * ServerValue objects kept in an ArrayList that the caller owns. updateServersFromJson writes
 * host, area and count fields into records whose IP address matches and marks them traced.
 * buildNameChunks then collects the IPs of records that are still untraced into comma-joined
 * chunks, and mergeServerValue folds a newer record into an older one. Area codes from
 * parseCountryFromHtml and from the JSON both go through resolveAreaDetail, which looks them up
 * among the app's string resources. The utility methods keep no state; the nested classes are
 * value holders whose equals, hashCode and toString work field by field.
 */
package jp.co.dorrolia.vpngateviewer;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Random;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

/**
 * ユーティリティ。
 * パッケージ情報取得やフォルダサイズ計算などを提供。
 */
public final class VpnGateUtils {
    /**
     * Looks up this app's own PackageInfo with no extra flags. Both getAppVersionName and
     * buildDeviceInfo call it, so each of them does a fresh package manager query.
     */
    private PackageInfo getPackageInfo(Context context) {
        try {
            // On API 33 and above the PackageInfoFlags overload is used; older releases only have
            // the int-flags overload, so the same zero flags are passed in both forms.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.PackageInfoFlags.of(0L)) : context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Throwable thrown) {
            // The checked NameNotFoundException, or any other throwable, leaves this method
            // unchanged and unwrapped. The throw keyword only tells the compiler that the method
            // ends here.
            throw rethrow(thrown);
        }
    }

    // Rethrows any exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so nothing is checked and the original throwable
        // propagates. Because T is inferred as RuntimeException at the call site, callers do not
        // have to declare a checked exception.
        throw (T) thrown;
    }

    /**
     * Returns the versionName of the installed package. The null check after the lookup makes a
     * package with no version name fail here rather than return null to the caller.
     */
    public final String getAppVersionName(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        String versionName = getPackageInfo(context).versionName;
        Intrinsics.checkNotNullExpressionValue(versionName, "context.packageInfo.versionName");
        return versionName;
    }

    /**
     * Reports how many entries a folder holds and their summed length in bytes. The pair (-1, -1)
     * means the path does not exist or could not be listed.
     */
    public final FolderInfo getFolderInfo(File folder) {
        Intrinsics.checkNotNullParameter(folder, "folder");
        // -1 marks a missing or unreadable folder
        long fileNumber = -1;
        long fileSize = -1;
        if (folder.exists()) {
            if (!folder.isDirectory()) {
                // A path that exists but is a plain file reports its own length with a count of 0.
                // For example, a 2048-byte file gives FolderInfo(0, 2048).
                fileSize = folder.length();
                fileNumber = 0L;
            } else {
                // listFiles returns null when the directory cannot be read. In that case both
                // values stay -1 instead of being reset to 0.
                File[] files = folder.listFiles();
                if (files != null) {
                    fileNumber = 0L;
                    fileSize = 0L;
                    // Only direct entries are counted; the contents of subfolders are not walked.
                    // An empty folder gives (0, 0).
                    for (File f : files) {
                        fileNumber++;
                        fileSize += f.length();
                    }
                }
            }
        }
        return new FolderInfo(fileNumber, fileSize);
    }

    /**
     * Maps an area code to a display name through a string resource whose name is the upper-cased
     * code. The original code is kept as the detail's English name, and the flag is "+" only when
     * a resource was found. An empty code skips the lookup and gives the UNKNOWNAREA string with
     * flag "-".
     */
    private RadikoAreaDetail resolveAreaDetail(Context context, String areaCode) {
        int resId = 0;
        if (areaCode.length() > 0) {
            // Locale.ENGLISH keeps upper-casing the same on every device, so a device locale with
            // special casing rules cannot change the resource name being looked up.
            String upperCase = areaCode.toUpperCase(Locale.ENGLISH);
            // getIdentifier returns 0 when no resource matches, so the check below needs resId > 0.
            resId = context.getResources().getIdentifier(upperCase, "string", context.getPackageName());
        }
        String areaName = resId > 0 ? context.getString(resId) : context.getString(R.string.UNKNOWNAREA);
        String japanFlag = resId > 0 ? "+" : "-";
        return new RadikoAreaDetail(areaName, areaCode, japanFlag);
    }

    /**
     * Pulls the text of the first tag out of an HTML fragment. Text ending in " JAPAN" has that
     * suffix removed and goes through resolveAreaDetail. Any other text is returned directly as
     * the area name, with an empty English name and flag "-".
     */
    public final RadikoAreaDetail parseCountryFromHtml(Context context, String htmlSource) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(htmlSource, "htmlSource");
        String areaCode = "";
        // For "<td>TOKYO JAPAN</td>", splitting on ">" gives ["<td", "TOKYO JAPAN</td", ""]. The
        // second piece is then split on "<", which leaves "TOKYO JAPAN".
        String[] tagParts = StringsKt.split(htmlSource, new String[]{">"}, false, 0).toArray(new String[0]);
        // Input with no ">" has only one piece. It goes straight to the unknown-area result.
        if (tagParts.length <= 1) {
            return resolveAreaDetail(context, "");
        }
        String[] textParts = StringsKt.split(tagParts[1], new String[]{"<"}, false, 0).toArray(new String[0]);
        // When the text between the tags is empty, areaCode stays "", so the unknown-area result is
        // returned.
        if (textParts.length != 0 && textParts[0].length() > 0) {
            if (StringsKt.endsWith(textParts[0], " JAPAN", false)) {
                // replace removes every occurrence of " JAPAN", not only the final one, so "TOKYO
                // JAPAN" becomes the code "TOKYO".
                areaCode = StringsKt.replace(textParts[0], " JAPAN", "", false);
            } else {
                // The ", PROVINCE OF CHINA" suffix is removed from non-Japan text before it is
                // shown. For example, "TAIWAN, PROVINCE OF CHINA" becomes "TAIWAN". This branch
                // never calls resolveAreaDetail.
                return new RadikoAreaDetail(StringsKt.replace(textParts[0], ", PROVINCE OF CHINA", "", false), "", "-");
            }
        }
        return resolveAreaDetail(context, areaCode);
    }

    /**
     * Picks one of the six fixed browser strings. A new Random is made on each call.
     */
    public final String randomUserAgent() {
        String[] userAgents = {"Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/70.0.3538.102 Safari/537.36 Edge/18.18363", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/80.0.3987.0 Safari/537.36 Edg/80.0.360.0", "Mozilla/5.0 (Windows NT 10.0; WOW64; Trident/7.0; rv:11.0) like Gecko", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/79.0.3945.79 Safari/537.36", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:71.0) Gecko/20100101 Firefox/71.0", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/79.0.3945.74 Safari/537.36"};
        // nextInt(6) returns 0 to 5 with equal chance, so each string has a one-in-six chance of
        // being picked.
        return userAgents[new Random().nextInt(userAgents.length)];
    }

    /**
     * Builds a multi-line report of app version, device brand, product, model, Android release,
     * and default locale with its ISO3 codes. Each entry is a "Label : value" line, and the report
     * ends with a dashed line framed by empty lines.
     */
    public final String buildDeviceInfo(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        StringBuilder sb = new StringBuilder();
        sb.append(Build.VERSION.RELEASE);
        sb.append("  (SDK ");
        sb.append(Build.VERSION.SDK_INT);
        sb.append(')');
        // The Android line reads like "14  (SDK 34)", with two spaces before the parenthesis.
        String androidVersion = sb.toString();
        Locale locale = Locale.getDefault();
        // This version name is not null-checked, unlike in getAppVersionName, and StringBuilder
        // appends a null as the text "null".
        String versionName = getPackageInfo(context).versionName;
        // getISO3Country and getISO3Language throw MissingResourceException when the default
        // locale has no three-letter code.
        String iso3Country = locale.getISO3Country();
        String iso3Language = locale.getISO3Language();
        StringBuilder report = new StringBuilder();
        report.append("AppName : VPN Gate Viewer\n");
        report.append("AppVer : ");
        report.append(versionName);
        report.append('\n');
        report.append("Brand : ");
        report.append(Build.BRAND);
        report.append('\n');
        report.append("Product : ");
        report.append(Build.PRODUCT);
        report.append('\n');
        report.append("Model : ");
        report.append(Build.MODEL);
        report.append('\n');
        report.append("Android : ");
        report.append(androidVersion);
        report.append('\n');
        report.append("Locale : ");
        report.append(locale);
        report.append('\n');
        report.append("ISO3 Country : ");
        report.append(iso3Country);
        report.append('\n');
        report.append("ISO3 Language : ");
        report.append(iso3Language);
        report.append('\n');
        report.append('\n');
        report.append("---------------------------");
        report.append('\n');
        report.append('\n');
        return report.toString();
    }


    /**
     * Reports whether an OpenVPN client app is present. On API 30 and above it returns true
     * without scanning the installed apps.
     */
    public final boolean hasOpenVpnInstalled(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return true;
        }
        // Apps are matched by process name against four known OpenVPN client package names.
        List<ApplicationInfo> installedApplications = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        // The scan stops at the first app that matches. If none match, the result is false, which
        // includes the case of an empty list.
        for (ApplicationInfo applicationInfo : installedApplications) {
            if (Intrinsics.areEqual("net.openvpn.openvpn", applicationInfo.processName) || Intrinsics.areEqual("de.blinkt.openvpn", applicationInfo.processName) || Intrinsics.areEqual("it.colucciweb.free.openvpn", applicationInfo.processName) || Intrinsics.areEqual("it.colucciweb.openvpn", applicationInfo.processName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads a JSON object whose field names are IP addresses and whose values are "^"-separated
     * fields. Each name updates at most one matching record in oriList. The list and its records
     * are changed in place, and the same list is returned.
     */
    public final ArrayList<ServerValue> updateServersFromJson(Context context, String serverData, ArrayList<ServerValue> oriList) throws JsonProcessingException {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(oriList, "oriList");
        // Malformed JSON throws JsonProcessingException before any record is touched.
        JsonNode jsonObj = new ObjectMapper().readTree(serverData);
        Iterator<String> names = jsonObj.fieldNames();
        while (names.hasNext()) {
            String name = names.next();
            String value = jsonObj.path(name).toString();
            // toString gives the value's JSON text. Every double quote is then removed, so a
            // string value "a^b^c" becomes a^b^c.
            String data = StringsKt.replace(value, "\"", "", false);
            // Empty names and empty values are skipped, so they never match a record.
            if (name.length() > 0 && data.length() > 0) {
                // The search runs from the end of the list, so when two records share an IP, only
                // the later one is updated.
                for (int index = oriList.size() - 1; index >= 0; index--) {
                    if (Intrinsics.areEqual(oriList.get(index).getIpAddress(), name)) {
                        List<String> parts = StringsKt.split(data, new String[]{"^"}, false, 0);
                        // Trailing empty fields are dropped before the fields are counted
                        List<String> trimmedParts = null;
                        if (!parts.isEmpty()) {
                            // This finds the last non-empty field. Take parts ["h", "TOKYO", "12",
                            // ""]: previous() first returns the empty entry at index 3, then "12"
                            // at index 2. At that point nextIndex() is 2, so the first 3 fields
                            // are kept.
                            ListIterator<String> partIterator = parts.listIterator(parts.size());
                            while (partIterator.hasPrevious()) {
                                if (partIterator.previous().length() != 0) {
                                    trimmedParts = CollectionsKt.take(parts, partIterator.nextIndex() + 1);
                                    break;
                                }
                            }
                        }
                        // This is reached when every field is empty. The empty list then falls
                        // below the field-count check.
                        if (trimmedParts == null) {
                            trimmedParts = CollectionsKt.emptyList();
                        }
                        String[] fields = trimmedParts.toArray(new String[0]);
                        // At least three non-empty-trailing fields are needed. With fewer, the
                        // record is left untouched and untraced, but the search for this name
                        // still stops.
                        if (fields.length > 2) {
                            ServerValue server = oriList.get(index);
                            server.setTraced(true);
                            // When the first field equals the IP itself, the record's gateway host
                            // name is used instead. Otherwise the first field becomes the real ISP
                            // host name, even when it is empty.
                            server.setRealIspHostName(fields[0].length() > 0 && Intrinsics.areEqual(name, fields[0]) ? server.getOpenGwHostName() : fields[0]);
                            if (fields[1].length() > 0) {
                                // The second field is an area code, stored as its resolved display
                                // name. An unknown code stores the UNKNOWNAREA text.
                                server.setRadikoArea(resolveAreaDetail(context, fields[1]).getAreaName());
                            }
                            if (fields[2].length() > 0) {
                                server.setAccessCntNum(fields[2]);
                            }
                            oriList.set(index, server);
                        }
                        // Only the first match from the end is handled for each name.
                        break;
                    }
                }
            }
        }
        return oriList;
    }

    /**
     * Joins the IPs of untraced records into comma-terminated chunks. Records whose short country
     * name equals vgvTopCountry come first, then all others. The input order is kept within each
     * group.
     */
    public final String[] buildNameChunks(ArrayList<ServerValue> oriList, String vgvTopCountry) {
        Intrinsics.checkNotNullParameter(oriList, "oriList");
        Intrinsics.checkNotNullParameter(vgvTopCountry, "vgvTopCountry");
        StringBuilder topIps = new StringBuilder();
        ArrayList<String> topChunks = new ArrayList<>();
        StringBuilder otherIps = new StringBuilder();
        ArrayList<String> otherChunks = new ArrayList<>();
        for (ServerValue server : oriList) {
            // Records already marked traced, for example by updateServersFromJson, are left out.
            if (!server.getTraced()) {
                String ipAddress = server.getIpAddress();
                if (Intrinsics.areEqual(server.getCountryShortName(), vgvTopCountry)) {
                    topIps.append(ipAddress);
                    topIps.append(",");
                    if (topIps.length() >= 255) {
                        topChunks.add(topIps.toString());
                        topIps.setLength(0);
                    }
                } else {
                    otherIps.append(ipAddress);
                    otherIps.append(",");
                    if (otherIps.length() >= 255) {
                        otherChunks.add(otherIps.toString());
                        otherIps.setLength(0);
                    }
                }
            }
        }
        // Leftover text of each group becomes its last chunk.
        if (topIps.length() > 0) {
            topChunks.add(topIps.toString());
        }
        if (otherIps.length() > 0) {
            otherChunks.add(otherIps.toString());
        }
        // The top-country chunks always come before the rest. With no untraced records, the result
        // is an empty array.
        if (otherChunks.size() > 0) {
            topChunks.addAll(otherChunks);
        }
        return topChunks.toArray(new String[0]);
    }

    /**
     * Returns a read-only list of two fixed addresses, in a fixed order.
     */
    public final List<String> getIpCheckUrls() {
        return CollectionsKt.listOf("https://dyn.value-domain.com/cgi-bin/dyn.fcg?ip", "https://ip-check.example/ip.php");
    }

    /**
     * Copies newer values into oriVal, changing it in place and returning it. Country name and
     * short country name are not merged, so they keep oriVal's values.
     */
    public final ServerValue mergeServerValue(ServerValue oriVal, ServerValue newVal) {
        Intrinsics.checkNotNullParameter(oriVal, "oriVal");
        Intrinsics.checkNotNullParameter(newVal, "newVal");
        // The traced flag always takes newVal's value, even when that value is false.
        oriVal.setTraced(newVal.getTraced());
        // Filter flags are combined with OR, so once a flag is set on oriVal, merging cannot clear
        // it.
        oriVal.setFilter5(oriVal.getFilter5() || newVal.getFilter5());
        oriVal.setFilter6(oriVal.getFilter6() || newVal.getFilter6());
        oriVal.setFilter7(oriVal.getFilter7() || newVal.getFilter7());
        oriVal.setFilter8(oriVal.getFilter8() || newVal.getFilter8());
        String countryLocaleName = newVal.getCountryLocaleName();
        // Each text field takes newVal's value only when it is non-empty. For example, an empty
        // new ping keeps the old ping, while "35" replaces it.
        oriVal.setCountryLocaleName(!(countryLocaleName.length() == 0) ? countryLocaleName : oriVal.getCountryLocaleName());
        String ipAddress = newVal.getIpAddress();
        oriVal.setIpAddress(!(ipAddress.length() == 0) ? ipAddress : oriVal.getIpAddress());
        String openGwHostName = newVal.getOpenGwHostName();
        oriVal.setOpenGwHostName(!(openGwHostName.length() == 0) ? openGwHostName : oriVal.getOpenGwHostName());
        String realIspHostName = newVal.getRealIspHostName();
        oriVal.setRealIspHostName(!(realIspHostName.length() == 0) ? realIspHostName : oriVal.getRealIspHostName());
        String sessions = newVal.getSessions();
        oriVal.setSessions(!(sessions.length() == 0) ? sessions : oriVal.getSessions());
        String upTime = newVal.getUpTime();
        oriVal.setUpTime(!(upTime.length() == 0) ? upTime : oriVal.getUpTime());
        String allUsers = newVal.getAllUsers();
        oriVal.setAllUsers(!(allUsers.length() == 0) ? allUsers : oriVal.getAllUsers());
        String networkSpeed = newVal.getNetworkSpeed();
        oriVal.setNetworkSpeed(!(networkSpeed.length() == 0) ? networkSpeed : oriVal.getNetworkSpeed());
        String pingValue = newVal.getPingValue();
        oriVal.setPingValue(!(pingValue.length() == 0) ? pingValue : oriVal.getPingValue());
        String openVpnLink = newVal.getOpenVpnLink();
        oriVal.setOpenVpnLink(!(openVpnLink.length() == 0) ? openVpnLink : oriVal.getOpenVpnLink());
        String openVpnFileName = newVal.getOpenVpnFileName();
        oriVal.setOpenVpnFileName(!(openVpnFileName.length() == 0) ? openVpnFileName : oriVal.getOpenVpnFileName());
        String serverAdmin = newVal.getServerAdmin();
        oriVal.setServerAdmin(!(serverAdmin.length() == 0) ? serverAdmin : oriVal.getServerAdmin());
        String scoreValue = newVal.getScoreValue();
        oriVal.setScoreValue(!(scoreValue.length() == 0) ? scoreValue : oriVal.getScoreValue());
        String radikoArea = newVal.getRadikoArea();
        oriVal.setRadikoArea(!(radikoArea.length() == 0) ? radikoArea : oriVal.getRadikoArea());
        String accessCntNum = newVal.getAccessCntNum();
        oriVal.setAccessCntNum(!(accessCntNum.length() == 0) ? accessCntNum : oriVal.getAccessCntNum());
        return oriVal;
    }


    /**
     * Holds a file name and a display name. Both fields take part in equals and hashCode.
     */
    public static final class SelectedOvpnFile {
        private String fileName;
        private String displayName;

        public SelectedOvpnFile(String kFileName, String kDisplayName) {
            Intrinsics.checkNotNullParameter(kFileName, "kFileName");
            Intrinsics.checkNotNullParameter(kDisplayName, "kDisplayName");
            this.fileName = kFileName;
            this.displayName = kDisplayName;
        }

        public final String getFileName() {
            return this.fileName;
        }

        public final String getDisplayName() {
            return this.displayName;
        }

        /**
         * Returns the same fileName as getFileName.
         */
        public final String getFileNameAlias() {
            return this.fileName;
        }

        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof SelectedOvpnFile)) {
                return false;
            }
            SelectedOvpnFile selectedOvpnFile = (SelectedOvpnFile) obj;
            if (!Intrinsics.areEqual(this.fileName, selectedOvpnFile.fileName)) {
                return false;
            }
            return Intrinsics.areEqual(this.displayName, selectedOvpnFile.displayName);
        }

        public int hashCode() {
            return (this.fileName.hashCode() * 31) + this.displayName.hashCode();
        }

        public String toString() {
            return "SelectedOvpnFile(kFileName=" + this.fileName + ", kDisplayName=" + this.displayName + ')';
        }
    }

    /**
     * Holds one server's fields, all non-null. Every text field defaults to the empty string and
     * every flag to false when the mask constructor is used. The traced flag tells buildNameChunks
     * and updateServersFromJson whether detail has already been filled in.
     */
    public static final class ServerValue {
        private String accessCntNum;
        private String allUsers;
        private String countryLocaleName;
        private String countryName;
        private String countryShortName;
        private boolean filter5;
        private boolean filter6;
        private boolean filter7;
        private boolean filter8;
        private String ipAddress;
        private String networkSpeed;
        private String openGwHostName;
        private String openVpnFileName;
        private String openVpnLink;
        private String pingValue;
        private String radikoArea;
        private String realIspHostName;
        private String scoreValue;
        private String serverAdmin;
        private String sessions;
        private boolean traced;
        private String upTime;

        /**
         * Every text argument is checked for null here, and every setter checks too. This is why
         * the "" tests in mergeServerValue never see a null.
         */
        public ServerValue(boolean kTraced, String kCountryName, String kCountryShortName, String kCountryLocaleName, String kIPAddress, String kOpenGwHostName, String kRealISPHostName, String kSessions, String kUpTime, String kAllUsers, String kNetworkSpeed, String kPingValue, String kOpenVpnLink, String kOpenVpnFileName, String kServerAdmin, String kScoreValue, String kRadikoArea, String kAccessCntNum, boolean kFilter5, boolean kFilter6, boolean kFilter7, boolean kFilter8) {
            Intrinsics.checkNotNullParameter(kCountryName, "kCountryName");
            Intrinsics.checkNotNullParameter(kCountryShortName, "kCountryShortName");
            Intrinsics.checkNotNullParameter(kCountryLocaleName, "kCountryLocaleName");
            Intrinsics.checkNotNullParameter(kIPAddress, "kIPAddress");
            Intrinsics.checkNotNullParameter(kOpenGwHostName, "kOpenGwHostName");
            Intrinsics.checkNotNullParameter(kRealISPHostName, "kRealISPHostName");
            Intrinsics.checkNotNullParameter(kSessions, "kSessions");
            Intrinsics.checkNotNullParameter(kUpTime, "kUpTime");
            Intrinsics.checkNotNullParameter(kAllUsers, "kAllUsers");
            Intrinsics.checkNotNullParameter(kNetworkSpeed, "kNetworkSpeed");
            Intrinsics.checkNotNullParameter(kPingValue, "kPingValue");
            Intrinsics.checkNotNullParameter(kOpenVpnLink, "kOpenVpnLink");
            Intrinsics.checkNotNullParameter(kOpenVpnFileName, "kOpenVpnFileName");
            Intrinsics.checkNotNullParameter(kServerAdmin, "kServerAdmin");
            Intrinsics.checkNotNullParameter(kScoreValue, "kScoreValue");
            Intrinsics.checkNotNullParameter(kRadikoArea, "kRadikoArea");
            Intrinsics.checkNotNullParameter(kAccessCntNum, "kAccessCntNum");
            this.traced = kTraced;
            this.countryName = kCountryName;
            this.countryShortName = kCountryShortName;
            this.countryLocaleName = kCountryLocaleName;
            this.ipAddress = kIPAddress;
            this.openGwHostName = kOpenGwHostName;
            this.realIspHostName = kRealISPHostName;
            this.sessions = kSessions;
            this.upTime = kUpTime;
            this.allUsers = kAllUsers;
            this.networkSpeed = kNetworkSpeed;
            this.pingValue = kPingValue;
            this.openVpnLink = kOpenVpnLink;
            this.openVpnFileName = kOpenVpnFileName;
            this.serverAdmin = kServerAdmin;
            this.scoreValue = kScoreValue;
            this.radikoArea = kRadikoArea;
            this.accessCntNum = kAccessCntNum;
            this.filter5 = kFilter5;
            this.filter6 = kFilter6;
            this.filter7 = kFilter7;
            this.filter8 = kFilter8;
        }

        // Each set bit of mask replaces the matching argument with its default (false or "")
        public ServerValue(boolean kTraced, String kCountryName, String kCountryShortName, String kCountryLocaleName, String kIPAddress, String kOpenGwHostName, String kRealISPHostName, String kSessions, String kUpTime, String kAllUsers, String kNetworkSpeed, String kPingValue, String kOpenVpnLink, String kOpenVpnFileName, String kServerAdmin, String kScoreValue, String kRadikoArea, String kAccessCntNum, boolean kFilter5, boolean kFilter6, boolean kFilter7, boolean kFilter8, int mask, DefaultConstructorMarker marker) {
            // Bit n of mask stands for the n-th argument, counting from 0. For example, a mask of
            // 0x12 sets bits 1 and 4, so country name and IP address become "" while the rest are
            // taken as passed. The marker argument is not read.
            this((mask & 1) != 0 ? false : kTraced, (mask & 2) != 0 ? "" : kCountryName, (mask & 4) != 0 ? "" : kCountryShortName, (mask & 8) != 0 ? "" : kCountryLocaleName,
                    (mask & 0x10) != 0 ? "" : kIPAddress, (mask & 0x20) != 0 ? "" : kOpenGwHostName, (mask & 0x40) != 0 ? "" : kRealISPHostName,
                    (mask & 0x80) != 0 ? "" : kSessions, (mask & 0x100) != 0 ? "" : kUpTime, (mask & 0x200) != 0 ? "" : kAllUsers,
                    (mask & 0x400) != 0 ? "" : kNetworkSpeed, (mask & 0x800) != 0 ? "" : kPingValue, (mask & 0x1000) != 0 ? "" : kOpenVpnLink,
                    (mask & 0x2000) != 0 ? "" : kOpenVpnFileName, (mask & 0x4000) != 0 ? "" : kServerAdmin, (mask & 0x8000) != 0 ? "" : kScoreValue,
                    (mask & 0x10000) != 0 ? "" : kRadikoArea, (mask & 0x20000) != 0 ? "" : kAccessCntNum, (mask & 0x40000) != 0 ? false : kFilter5,
                    (mask & 0x80000) != 0 ? false : kFilter6, (mask & 0x100000) != 0 ? false : kFilter7, (mask & 0x200000) != 0 ? false : kFilter8);
        }

        /**
         * componentN returns the field of the N-th constructor argument. So component2 is country
         * name and component22 is filter8.
         */
        public final String component2() {
            return this.countryName;
        }

        public final String component3() {
            return this.countryShortName;
        }

        public final String component4() {
            return this.countryLocaleName;
        }

        public final String component5() {
            return this.ipAddress;
        }

        public final String component6() {
            return this.openGwHostName;
        }

        public final String component7() {
            return this.realIspHostName;
        }

        public final String component10() {
            return this.allUsers;
        }

        public final String component11() {
            return this.networkSpeed;
        }

        public final String component12() {
            return this.pingValue;
        }

        public final String component13() {
            return this.openVpnLink;
        }

        public final String component16() {
            return this.scoreValue;
        }

        public final String component17() {
            return this.radikoArea;
        }

        public final String component18() {
            return this.accessCntNum;
        }

        public final boolean component19() {
            return this.filter5;
        }

        public final boolean component20() {
            return this.filter6;
        }

        public final boolean component21() {
            return this.filter7;
        }

        public final boolean component22() {
            return this.filter8;
        }

        public final boolean getTraced() {
            return this.traced;
        }

        public final void setTraced(boolean kTraced) {
            this.traced = kTraced;
        }

        public final void setCountryName(String string) {
            Intrinsics.checkNotNullParameter(string, "<set-?>");
            this.countryName = string;
        }

        public final void setCountryShortName(String string) {
            Intrinsics.checkNotNullParameter(string, "<set-?>");
            this.countryShortName = string;
        }

        public final void setCountryLocaleName(String string) {
            Intrinsics.checkNotNullParameter(string, "<set-?>");
            this.countryLocaleName = string;
        }

        public final void setIpAddress(String string) {
            Intrinsics.checkNotNullParameter(string, "<set-?>");
            this.ipAddress = string;
        }

        public final void setOpenGwHostName(String string) {
            Intrinsics.checkNotNullParameter(string, "<set-?>");
            this.openGwHostName = string;
        }

        public final void setRealIspHostName(String string) {
            Intrinsics.checkNotNullParameter(string, "<set-?>");
            this.realIspHostName = string;
        }

        public final String getUpTime() {
            return this.upTime;
        }

        public final void setNetworkSpeed(String string) {
            Intrinsics.checkNotNullParameter(string, "<set-?>");
            this.networkSpeed = string;
        }

        public final void setPingValue(String string) {
            Intrinsics.checkNotNullParameter(string, "<set-?>");
            this.pingValue = string;
        }

        public final void setOpenVpnLink(String string) {
            Intrinsics.checkNotNullParameter(string, "<set-?>");
            this.openVpnLink = string;
        }

        public final String getOpenVpnFileName() {
            return this.openVpnFileName;
        }

        public final void setOpenVpnFileName(String string) {
            Intrinsics.checkNotNullParameter(string, "<set-?>");
            this.openVpnFileName = string;
        }

        public final void setServerAdmin(String string) {
            Intrinsics.checkNotNullParameter(string, "<set-?>");
            this.serverAdmin = string;
        }

        public final void setScoreValue(String string) {
            Intrinsics.checkNotNullParameter(string, "<set-?>");
            this.scoreValue = string;
        }

        public final void setRadikoArea(String string) {
            Intrinsics.checkNotNullParameter(string, "<set-?>");
            this.radikoArea = string;
        }

        public final void setAccessCntNum(String string) {
            Intrinsics.checkNotNullParameter(string, "<set-?>");
            this.accessCntNum = string;
        }

        public final void setFilter5(boolean kFilter5) {
            this.filter5 = kFilter5;
        }

        public final void setFilter6(boolean kFilter6) {
            this.filter6 = kFilter6;
        }

        public final void setFilter7(boolean kFilter7) {
            this.filter7 = kFilter7;
        }

        public final void setFilter8(boolean kFilter8) {
            this.filter8 = kFilter8;
        }

        public final String getAccessCntNum() {
            return this.accessCntNum;
        }

        public final String getAllUsers() {
            return this.allUsers;
        }

        public final void setAllUsers(String string) {
            Intrinsics.checkNotNullParameter(string, "<set-?>");
            this.allUsers = string;
        }

        public final String getCountryLocaleName() {
            return this.countryLocaleName;
        }

        public final String getCountryName() {
            return this.countryName;
        }

        public final String getCountryShortName() {
            return this.countryShortName;
        }

        public final boolean getFilter5() {
            return this.filter5;
        }

        public final boolean getFilter6() {
            return this.filter6;
        }

        public final boolean getFilter7() {
            return this.filter7;
        }

        public final boolean getFilter8() {
            return this.filter8;
        }

        public final String getIpAddress() {
            return this.ipAddress;
        }

        public final String getNetworkSpeed() {
            return this.networkSpeed;
        }

        public final String getOpenGwHostName() {
            return this.openGwHostName;
        }

        public final String getOpenVpnLink() {
            return this.openVpnLink;
        }

        public final String getPingValue() {
            return this.pingValue;
        }

        public final String getRadikoArea() {
            return this.radikoArea;
        }

        public final String getRealIspHostName() {
            return this.realIspHostName;
        }

        public final String getScoreValue() {
            return this.scoreValue;
        }

        public final String getServerAdmin() {
            return this.serverAdmin;
        }

        public final String getSessions() {
            return this.sessions;
        }

        public final void setSessions(String str) {
            Intrinsics.checkNotNullParameter(str, "<set-?>");
            this.sessions = str;
        }

        public final void setUpTime(String str) {
            Intrinsics.checkNotNullParameter(str, "<set-?>");
            this.upTime = str;
        }

        /**
         * Compares all 22 fields in constructor order. Two records count as equal only if their
         * traced and filter flags also match.
         */
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof ServerValue)) {
                return false;
            }
            ServerValue other = (ServerValue) obj;
            if (this.traced != other.traced) {
                return false;
            }
            if (!Intrinsics.areEqual(this.countryName, other.countryName)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.countryShortName, other.countryShortName)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.countryLocaleName, other.countryLocaleName)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.ipAddress, other.ipAddress)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.openGwHostName, other.openGwHostName)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.realIspHostName, other.realIspHostName)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.sessions, other.sessions)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.upTime, other.upTime)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.allUsers, other.allUsers)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.networkSpeed, other.networkSpeed)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.pingValue, other.pingValue)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.openVpnLink, other.openVpnLink)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.openVpnFileName, other.openVpnFileName)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.serverAdmin, other.serverAdmin)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.scoreValue, other.scoreValue)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.radikoArea, other.radikoArea)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.accessCntNum, other.accessCntNum)) {
                return false;
            }
            if (this.filter5 != other.filter5) {
                return false;
            }
            if (this.filter6 != other.filter6) {
                return false;
            }
            if (this.filter7 != other.filter7) {
                return false;
            }
            if (this.filter8 != other.filter8) {
                return false;
            }
            return true;
        }

        /**
         * Combines all 22 fields with the usual 31 multiplier in constructor order, with each flag
         * counted as 1 or 0. It stays consistent with equals.
         */
        public int hashCode() {
            int result = this.traced ? 1 : 0;
            result = (result * 31) + this.countryName.hashCode();
            result = (result * 31) + this.countryShortName.hashCode();
            result = (result * 31) + this.countryLocaleName.hashCode();
            result = (result * 31) + this.ipAddress.hashCode();
            result = (result * 31) + this.openGwHostName.hashCode();
            result = (result * 31) + this.realIspHostName.hashCode();
            result = (result * 31) + this.sessions.hashCode();
            result = (result * 31) + this.upTime.hashCode();
            result = (result * 31) + this.allUsers.hashCode();
            result = (result * 31) + this.networkSpeed.hashCode();
            result = (result * 31) + this.pingValue.hashCode();
            result = (result * 31) + this.openVpnLink.hashCode();
            result = (result * 31) + this.openVpnFileName.hashCode();
            result = (result * 31) + this.serverAdmin.hashCode();
            result = (result * 31) + this.scoreValue.hashCode();
            result = (result * 31) + this.radikoArea.hashCode();
            result = (result * 31) + this.accessCntNum.hashCode();
            result = (result * 31) + (this.filter5 ? 1 : 0);
            result = (result * 31) + (this.filter6 ? 1 : 0);
            result = (result * 31) + (this.filter7 ? 1 : 0);
            return (result * 31) + (this.filter8 ? 1 : 0);
        }

        public String toString() {
            return "ServerValue(kTraced=" + this.traced + ", kCountryName=" + this.countryName + ", kCountryShortName=" + this.countryShortName + ", kCountryLocaleName=" + this.countryLocaleName + ", kIPAddress=" + this.ipAddress + ", kOpenGwHostName=" + this.openGwHostName + ", kRealISPHostName=" + this.realIspHostName + ", kSessions=" + this.sessions + ", kUpTime=" + this.upTime + ", kAllUsers=" + this.allUsers + ", kNetworkSpeed=" + this.networkSpeed + ", kPingValue=" + this.pingValue + ", kOpenVpnLink=" + this.openVpnLink + ", kOpenVpnFileName=" + this.openVpnFileName + ", kServerAdmin=" + this.serverAdmin + ", kScoreValue=" + this.scoreValue + ", kRadikoArea=" + this.radikoArea + ", kAccessCntNum=" + this.accessCntNum + ", kFilter5=" + this.filter5 + ", kFilter6=" + this.filter6 + ", kFilter7=" + this.filter7 + ", kFilter8=" + this.filter8 + ')';
        }
    }

    /**
     * Holds the count and byte total from getFolderInfo. A value of -1 in both fields means the
     * folder was missing or could not be listed.
     */
    public static final class FolderInfo {
        private long fileNumber;
        private long fileSize;

        public FolderInfo(long kFileNumber, long kFileSize) {
            this.fileNumber = kFileNumber;
            this.fileSize = kFileSize;
        }

        public final long getFileNumber() {
            return this.fileNumber;
        }

        public final long getFileSize() {
            return this.fileSize;
        }

        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof FolderInfo)) {
                return false;
            }
            FolderInfo folderInfo = (FolderInfo) obj;
            if (this.fileNumber != folderInfo.fileNumber) {
                return false;
            }
            return this.fileSize == folderInfo.fileSize;
        }

        public int hashCode() {
            return (Long.hashCode(this.fileNumber) * 31) + Long.hashCode(this.fileSize);
        }

        public String toString() {
            return "FolderInfo(fileNumber=" + this.fileNumber + ", fileSize=" + this.fileSize + ')';
        }
    }

    /**
     * Holds a display name, the code it came from, and a "+" or "-" flag. resolveAreaDetail sets
     * "+" only when a matching string resource exists.
     */
    public static final class RadikoAreaDetail {
        private String areaName;
        private String englishName;
        private String isJapanFlag;

        public RadikoAreaDetail(String kAreaName, String kEnglName, String kIsJapanF) {
            Intrinsics.checkNotNullParameter(kAreaName, "kAreaName");
            Intrinsics.checkNotNullParameter(kEnglName, "kEnglName");
            Intrinsics.checkNotNullParameter(kIsJapanF, "kIsJapanF");
            this.areaName = kAreaName;
            this.englishName = kEnglName;
            this.isJapanFlag = kIsJapanF;
        }

        public final String getAreaName() {
            return this.areaName;
        }

        public final String getEnglishName() {
            return this.englishName;
        }

        public final String isJapanFlag() {
            return this.isJapanFlag;
        }

        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof RadikoAreaDetail)) {
                return false;
            }
            RadikoAreaDetail radikoAreaDetail = (RadikoAreaDetail) obj;
            if (!Intrinsics.areEqual(this.areaName, radikoAreaDetail.areaName)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.englishName, radikoAreaDetail.englishName)) {
                return false;
            }
            return Intrinsics.areEqual(this.isJapanFlag, radikoAreaDetail.isJapanFlag);
        }

        public int hashCode() {
            int result = this.areaName.hashCode() * 31;
            return ((result + this.englishName.hashCode()) * 31) + this.isJapanFlag.hashCode();
        }

        public String toString() {
            return "RadikoAreaDetail(kAreaName=" + this.areaName + ", kEnglName=" + this.englishName + ", kIsJapanF=" + this.isJapanFlag + ')';
        }
    }

    /**
     * Holds the protocol, port, download address and file name. Only the last two have getters,
     * but all four take part in equals, hashCode and toString.
     */
    public static final class OvpnFileUrl {
        private String dlFileName;
        private String dlUrl;
        private String port;
        private String protocol;

        public OvpnFileUrl(String kProtocol, String kPort, String kDlUrl, String kDlFileName) {
            Intrinsics.checkNotNullParameter(kProtocol, "kProtocol");
            Intrinsics.checkNotNullParameter(kPort, "kPort");
            Intrinsics.checkNotNullParameter(kDlUrl, "kDlUrl");
            Intrinsics.checkNotNullParameter(kDlFileName, "kDlFileName");
            this.protocol = kProtocol;
            this.port = kPort;
            this.dlUrl = kDlUrl;
            this.dlFileName = kDlFileName;
        }

        public final String getDlUrl() {
            return this.dlUrl;
        }

        public final String getDlFileName() {
            return this.dlFileName;
        }

        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof OvpnFileUrl)) {
                return false;
            }
            OvpnFileUrl ovpnFileUrl = (OvpnFileUrl) obj;
            if (!Intrinsics.areEqual(this.protocol, ovpnFileUrl.protocol)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.port, ovpnFileUrl.port)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.dlUrl, ovpnFileUrl.dlUrl)) {
                return false;
            }
            return Intrinsics.areEqual(this.dlFileName, ovpnFileUrl.dlFileName);
        }

        /**
         * Folds the four fields with the 31 multiplier in constructor order, matching the field
         * order that equals uses.
         */
        public int hashCode() {
            int result = this.protocol.hashCode() * 31;
            int result2 = (((result + this.port.hashCode()) * 31) + this.dlUrl.hashCode()) * 31;
            return result2 + this.dlFileName.hashCode();
        }

        public String toString() {
            return "OvpnFileUrl(kProtocol=" + this.protocol + ", kPort=" + this.port + ", kDlUrl=" + this.dlUrl + ", kDlFileName=" + this.dlFileName + ')';
        }
    }
}
