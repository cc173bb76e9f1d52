package jp.co.dorrolia.vpngateviewer;

import android.content.Context;
import android.util.Base64;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class VpnGateParser {
    private final String pickName(String localizedName, String englishName) {
        return Intrinsics.areEqual(localizedName, "Unknown") && englishName.length() != 0 ? englishName : localizedName;
    }

    private final String htmlToText(String input, boolean stripTags) {
        if (input.length() == 0) {
            return "";
        }
        Regex brRegex = new Regex("<(br|br /|BR|BR /)>");
        String str = "\n";
        String replaced = brRegex.replace(input, str);
        if (stripTags && replaced.length() > 0) {
            replaced = new Regex("<[^>]+>").replace(replaced, "");
        }
        return replaced;
    }

    private final String findCountryName(Locale[] lcs, String code) {
        String name = "Unknown";
        for (Locale lc : lcs) {
            if (StringsKt.equals(lc.getCountry(), code, true)) {
                name = lc.getDisplayCountry();
                break;
            }
        }
        return name;
    }

    private final String lastSegment(String value) {
        if (value.length() == 0) {
            return "";
        }
        String str = ".";
        int idx = StringsKt.lastIndexOf(value, str, StringsKt.getLastIndex(value), false);
        if (idx == -1) {
            return value;
        }
        String substring = value.substring(idx + 1);
        return substring;
    }

    private final Map parseQuery(String url) {
        HashMap params = new HashMap();
        if (url.length() == 0) {
            return params;
        }

        String str = "&";
        String tmpUrl = StringsKt.replace(
                StringsKt.replace(url, "?", str, false),
                "&amp;",
                str,
                false
        );
        String str2 = "&";
        String[] array = StringsKt.split(tmpUrl, new String[]{str2}, false, 0)
                .toArray(new String[0]);
        if (!(array.length == 0)) {
            String[] spl = array;
            for (String str3 : spl) {
                String[] keyValue = StringsKt.split(str3, new String[]{"="}, false, 0).toArray(new String[0]);
                if (keyValue.length == 2) {
                    params.put(keyValue[0], keyValue[1]);
                }
            }
        }
        return params;
    }

    private final String formatMbps(String rowSpeed) {
        if (rowSpeed.length() == 0) {
            return "0";
        }
        return String.valueOf((float) (Long.valueOf(rowSpeed).longValue() * 100.0 / 1048576.0 / 100)) + " Mbps";
    }

    // Removes the trailing empty entries of a split result
    private static List<String> dropTrailingEmpty(List<String> list) {
        if (!list.isEmpty()) {
            ListIterator<String> iterator = list.listIterator(list.size());
            while (iterator.hasPrevious()) {
                if (iterator.previous().length() != 0) {
                    return CollectionsKt.take(list, iterator.nextIndex() + 1);
                }
            }
        }
        return CollectionsKt.emptyList();
    }

    public final ArrayList parseCsv(String oriCsv, Context context, boolean getRecommended) {
        ArrayList retArray = new ArrayList();

        String str = "\r\n";
        String[] spl = StringsKt.split(oriCsv, new String[]{str}, false, 0)
                .toArray(new String[0]);
        if (spl.length < 2) {
            return retArray;
        }
        Locale[] lcs = Locale.getAvailableLocales();
        for (String str2 : spl) {
            if (str2.length() != 0) {
                // Lines starting with "*" or "#" are not server entries
                String substring = str2.substring(0, 1);
                if (!Intrinsics.areEqual(substring, "*") && !Intrinsics.areEqual(substring, "#")) {
                    String[] csv = StringsKt.split(str2, new String[]{","}, false, 0).toArray(new String[0]);
                    if (csv.length >= 15) {
                        VpnGateUtils.ServerValue sv = new VpnGateUtils.ServerValue(false, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, false, false, false, false, 4194303, null);
                        int hasHttpHeader = 0;
                        int length = csv.length;
                        String ovpnBase64 = "";
                        for (int cnt = 0; cnt < length; cnt++) {
                            if (csv[cnt].length() == 0) {
                                continue;
                            }
                            if (cnt != 12) {
                                if (cnt != 14) {
                                    switch (cnt) {
                                        case 0:
                                            sv.setOpenGwHostName(csv[cnt] + ".opengw.net");
                                            break;
                                        case 1:
                                            sv.setIpAddress(csv[cnt]);
                                            hasHttpHeader = 1;
                                            break;
                                        case 2:
                                            sv.setScoreValue("Score: " + csv[cnt]);
                                            break;
                                        case 3:
                                            sv.setPingValue("Ping: " + csv[cnt] + " ms");
                                            break;
                                        case 4:
                                            sv.setNetworkSpeed(formatMbps(csv[cnt]));
                                            break;
                                        case 5:
                                            sv.setCountryName(csv[cnt]);
                                            break;
                                        case 6:
                                            String lowerCase = csv[cnt].toLowerCase(Locale.ENGLISH);
                                            sv.setCountryShortName(lowerCase);
                                            sv.setCountryLocaleName(findCountryName(lcs, sv.getCountryShortName()));
                                            break;
                                        case 7:
                                            sv.setSessions(csv[cnt]);
                                            break;
                                        case 8:
                                            sv.setUpTime(csv[cnt]);
                                            break;
                                        case 9:
                                            sv.setAllUsers("Users: " + csv[cnt]);
                                            break;
                                        default:
                                            break;
                                    }
                                } else {
                                    // Column 14 is either "~" or a Base64 encoded OpenVPN config
                                    if (Intrinsics.areEqual(csv[cnt], "~")) {
                                        ovpnBase64 = csv[cnt];
                                    } else {
                                        byte[] decode = Base64.decode(csv[cnt], 0);
                                        ovpnBase64 = new String(decode, Charsets.UTF_8);
                                    }
                                }
                            } else {
                                sv.setServerAdmin(csv[cnt]);
                            }
                            if (hasHttpHeader != 0 && ovpnBase64.length() > 0) {
                                String fileName = StringsKt.replace(sv.getIpAddress(), ".", "_", false) + "_csv.ovpn";
                                if (Intrinsics.areEqual(ovpnBase64, "~")) {
                                    sv.setFilter7(true);
                                    String cacheFile = context.getCacheDir().toString() + "/" + fileName;
                                    File f = new File(cacheFile);
                                    if (!f.exists()) {
                                        sv.setOpenVpnLink(sv.getIpAddress());
                                    }
                                    hasHttpHeader = 1;
                                } else if (!writeCacheFile(context, fileName, ovpnBase64)) {
                                    hasHttpHeader = 0;
                                } else {
                                    sv.setFilter7(true);
                                    hasHttpHeader = 1;
                                }
                                if (hasHttpHeader != 0) {
                                    sv.setCountryLocaleName(pickName(sv.getCountryLocaleName(), sv.getCountryName()));
                                    retArray.add(sv);
                                }
                            }
                        }
                    }
                    continue;
                }
            }
            if (getRecommended && str2.length() > 0) {
                String substring3 = str2.substring(0, 1);
                if (Intrinsics.areEqual(substring3, "*")) {
                    if (StringsKt.contains(str2, "*vpn_servers^", false)) {
                        String[] array2 = StringsKt.split(str2, new String[]{"^"}, false, 0)
                                .toArray(new String[0]);
                        if (array2.length >= 2) {
                            retArray.add(new VpnGateUtils.ServerValue(false, null, null, null, array2[1], null, null, null, null, null, null, null, null, null, null, null, null, null, false, false, false, false, 4194287, null));
                        }
                    }
                    return retArray;
                }
            }
        }
        return retArray;
    }

    public final ArrayList parseHtml(String oriHtml, String langKind) {
        ArrayList retArray = new ArrayList();

        String str = "<span id=\"Label_Table\"><table";
        String[] resultSpan = dropTrailingEmpty(StringsKt.split(oriHtml, new String[]{str}, false, 0))
                .toArray(new String[0]);
        if (resultSpan.length < 2) {
            return retArray;
        }
        if (resultSpan[1].length() <= 8) {
            return retArray;
        }

        String str2 = "</table>";
        String[] resultTable = dropTrailingEmpty(StringsKt.split(resultSpan[1], new String[]{str2}, false, 0))
                .toArray(new String[0]);
        if (!(resultTable.length == 0) && !(resultTable[0].length() == 0)) {
            String str3 = resultTable[0];
            Regex whitespaceRegex = new Regex("[\n\r\t]");
            String str4 = "";
            String replaced = whitespaceRegex.replace(str3, str4);

            String tmpHtml2 = new Regex("<td([^>]+)>").replace(replaced, "<td>");
            String str7 = "</td>";
            String replaced2 = StringsKt.replace(
                    StringsKt.replace(tmpHtml2, "</tr>", str4, false), str7, str4, false);
            String str8 = "<tr>";
            String[] spl = dropTrailingEmpty(StringsKt.split(replaced2, new String[]{str8}, false, 0))
                    .toArray(new String[0]);
            if (spl.length == 0) {
                return retArray;
            }
            Locale[] lcs = Locale.getAvailableLocales();
            for (String str10 : spl) {
                String s2 = new Regex("'").replace(str10, "\"");
                String str12 = "<td>";
                String[] arrayData = dropTrailingEmpty(StringsKt.split(s2, new String[]{str12}, false, 0))
                        .toArray(new String[0]);
                if (arrayData.length >= 10 && StringsKt.contains(arrayData[1], "<img", false)) {
                    VpnGateUtils.ServerValue sv = new VpnGateUtils.ServerValue(false, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, false, false, false, false, 4194303, null);
                    int hasHttpHeader = 0;
                    for (int idx = 0; idx < arrayData.length; idx++) {
                        String str15 = arrayData[idx];
                        if (str15.length() > 5) {
                            String str16 = new Regex(str7).replace(str15, str4);
                            switch (idx) {
                                case 1: {
                                    // Country name and flag image, whose file name is the country code
                                    String[] array4 = dropTrailingEmpty(StringsKt.split(htmlToText(str16, false), new String[]{"\n"}, false, 0)).toArray(new String[0]);
                                    if (array4.length > 1) {
                                        sv.setCountryName(array4[array4.length - 1]);
                                        if (array4[0].length() > 0) {
                                            String[] array6 = dropTrailingEmpty(StringsKt.split(array4[0], new String[]{"\""}, false, 0)).toArray(new String[0]);
                                            if (array6.length > 1) {
                                                String[] img = dropTrailingEmpty(StringsKt.split(array6[1], new String[]{"/"}, false, 0)).toArray(new String[0]);
                                                if (!(img.length == 0)) {
                                                    String tmpStr = StringsKt.replace(img[img.length - 1], ".png", "", false);

                                                    Locale locale = Locale.ENGLISH;
                                                    String lowerCase2 = tmpStr.toLowerCase(locale);
                                                    sv.setCountryShortName(lowerCase2);
                                                    sv.setCountryLocaleName(findCountryName(lcs, sv.getCountryShortName()));
                                                }
                                            }
                                        }
                                    }
                                    break;
                                }
                                case 2: {
                                    String[] array9 = dropTrailingEmpty(StringsKt.split(htmlToText(str16, true), new String[]{"\n"}, false, 0)).toArray(new String[0]);
                                    if (array9.length > 1) {
                                        sv.setOpenGwHostName(array9[0]);
                                        sv.setIpAddress(array9[1]);
                                        if (array9.length > 2) {
                                            String str17 = array9[2];
                                            if (str17.length() > 0) {
                                                String substring = str17.substring(0, 1);
                                                if (Intrinsics.areEqual(substring, "(")) {
                                                    String substring2 = str17.substring(1, str17.length() - 1);
                                                    str17 = substring2;
                                                }
                                            }
                                            sv.setRealIspHostName(str17);
                                        }
                                        hasHttpHeader = 1;
                                    }
                                    break;
                                }
                                case 3: {
                                    String[] array11 = dropTrailingEmpty(StringsKt.split(htmlToText(str16, true), new String[]{"\n"}, false, 0)).toArray(new String[0]);
                                    if (array11.length > 1) {
                                        sv.setSessions(array11[0]);
                                        sv.setUpTime(array11[1]);
                                        if (array11.length > 2) {
                                            sv.setAllUsers(array11[2]);
                                        }
                                    }
                                    break;
                                }
                                case 4: {
                                    String[] array13 = dropTrailingEmpty(StringsKt.split(htmlToText(str16, true), new String[]{"\n"}, false, 0)).toArray(new String[0]);
                                    if (array13.length > 1) {
                                        sv.setNetworkSpeed(array13[0]);
                                        sv.setPingValue(array13[1]);
                                    }
                                    break;
                                }
                                case 5:
                                    sv.setFilter5(str16.length() > 1);
                                    break;
                                case 6:
                                    sv.setFilter6(str16.length() > 1);
                                    break;
                                case 7: {
                                    sv.setFilter7(str16.length() > 1);
                                    if (str16.length() > 1) {
                                        String[] array15 = dropTrailingEmpty(StringsKt.split(str16, new String[]{"\""}, false, 0)).toArray(new String[0]);
                                        if (array15.length > 1 && array15[1].length() > 0) {
                                            sv.setOpenVpnLink("https://www.vpngate.net/" + langKind + "/" + array15[1]);
                                        }
                                    }
                                    break;
                                }
                                case 8:
                                    sv.setFilter8(str16.length() > 1);
                                    break;
                                case 9: {
                                    String[] array17 = dropTrailingEmpty(StringsKt.split(htmlToText(str16, true), new String[]{"\n"}, false, 0)).toArray(new String[0]);
                                    if (!(array17.length == 0)) {
                                        sv.setServerAdmin(array17[0]);
                                    }
                                    break;
                                }
                                case 10: {
                                    String[] array19 = dropTrailingEmpty(StringsKt.split(htmlToText(str16, true), new String[]{"\n"}, false, 0)).toArray(new String[0]);
                                    if (!(array19.length == 0)) {
                                        sv.setScoreValue(new Regex("\r").replace(array19[0], str4));
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    }
                    if (hasHttpHeader != 0) {
                        sv.setCountryLocaleName(pickName(sv.getCountryLocaleName(), sv.getCountryName()));
                        retArray.add(sv);
                    }
                }
            }
        }
        return retArray;
    }

    public final ArrayList parseConfigLinks(String oriHtml) {
        ArrayList retArray = new ArrayList();
        if (oriHtml.length() == 0) {
            return retArray;
        }

        String str = "[\n\r\t]";
        String tmpHtml2 = new Regex(str)
                .replace(oriHtml, "");
        if (tmpHtml2.length() == 0) {
            return retArray;
        }

        String str2 = "(href=\"([^\"]+))+?";
        Pattern pattern = Pattern.compile(str2);
        Matcher matcher = pattern.matcher(tmpHtml2);
        if (matcher.find()) {
            ArrayList matchArray = new ArrayList();
            do {
                String group = matcher.group();
                matchArray.add(group);
            } while (matcher.find());
            for (Object matches : (List) matchArray) {
                String matches2 = (String) matches;
                if (matches2.length() == 0) {
                    continue;
                }
                String extension = lastSegment(matches2);
                String str4 = "ovpn";
                if (extension.length() == 0) {
                    continue;
                }
                if (!(extension.length() > 0) || Intrinsics.areEqual(extension, str4)) {
                    String str6 = "href=\"/";
                    String str7 = "";
                    String oriUrl = "https://www.vpngate.net/" + StringsKt.replace(matches2, str6, str7, false);
                    if (!StringsKt.contains(oriUrl, ".opengw.net", false)) {
                        String str8 = "&";
                        String str9 = "&amp;";
                        String url_2 = StringsKt.replace(oriUrl, str9, str8, false);
                        Map params = parseQuery(url_2);
                        if (!params.isEmpty()) {
                            String proto = str7;
                            String port = str7;
                            String host = str7;
                            for (Object entry : params.entrySet()) {
                                Map.Entry item = (Map.Entry) entry;
                                String item2 = (String) item.getKey();
                                String data = (String) item.getValue();
                                if (Intrinsics.areEqual(item2, "host")) {
                                    host = data;
                                } else if (Intrinsics.areEqual(item2, "port")) {
                                    port = data;
                                } else if (Intrinsics.areEqual(item2, "udp")) {
                                    proto = item2;
                                } else if (Intrinsics.areEqual(item2, "tcp")) {
                                    proto = item2;
                                }
                            }
                            if (proto.length() > 0) {
                                if (port.length() > 0) {
                                    if (host.length() > 0) {
                                        String fileName = StringsKt.replace(host, ".", "_", false) + "_" + proto + ".ovpn";
                                        retArray.add(new VpnGateUtils.OvpnFileUrl(proto, port, url_2, fileName));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return retArray;
    }

    public final ArrayList parseJson(JsonNode jsonObj) {
        ArrayList retArray = new ArrayList();
        Locale[] lcs = Locale.getAvailableLocales();
        for (JsonNode jsonSub : jsonObj) {
            VpnGateUtils.ServerValue sv = new VpnGateUtils.ServerValue(false, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, false, false, false, false, 4194303, null);
            int hasHttpHeader = 0;
            if (jsonSub.has("b")) {
                String tmpStr = jsonSub.get("b").asText();
                String[] array2 = dropTrailingEmpty(StringsKt.split(tmpStr, new String[]{"/"}, false, 0)).toArray(new String[0]);
                if (!(array2.length == 0)) {
                    String tmpStr2 = StringsKt.replace(array2[array2.length - 1], ".png", "", false);
                    Locale locale = Locale.ENGLISH;
                    String lowerCase = tmpStr2.toLowerCase(locale);
                    sv.setCountryShortName(lowerCase);
                    sv.setCountryLocaleName(findCountryName(lcs, sv.getCountryShortName()));
                }
            }
            if (jsonSub.has("e")) {
                String tmpStr = jsonSub.get("e").asText();
                if (tmpStr.length() > 0) {
                    String substring = tmpStr.substring(0, 1);
                    if (Intrinsics.areEqual(substring, "(")) {
                        String substring2 = tmpStr.substring(1, tmpStr.length() - 1);
                        tmpStr = substring2;
                    }
                }
                sv.setRealIspHostName(tmpStr);
            }
            if (jsonSub.has("a")) {
                String tmpStr = jsonSub.get("a").asText();
                sv.setCountryName(tmpStr);
            }
            if (jsonSub.has("c")) {
                String tmpStr = jsonSub.get("c").asText();
                sv.setOpenGwHostName(tmpStr);
            }
            if (jsonSub.has("d")) {
                String tmpStr = jsonSub.get("d").asText();
                sv.setIpAddress(tmpStr);
                hasHttpHeader = 1;
            }
            if (jsonSub.has("f")) {
                String tmpStr = jsonSub.get("f").asText();
                sv.setSessions(tmpStr);
            }
            if (jsonSub.has("g")) {
                String tmpStr = jsonSub.get("g").asText();
                sv.setUpTime(tmpStr);
            }
            if (jsonSub.has("h")) {
                String tmpStr = jsonSub.get("h").asText();
                sv.setAllUsers(tmpStr);
            }
            if (jsonSub.has("i")) {
                String tmpStr = jsonSub.get("i").asText();
                sv.setNetworkSpeed(tmpStr);
            }
            if (jsonSub.has("j")) {
                String tmpStr = jsonSub.get("j").asText();
                sv.setPingValue(tmpStr);
            }
            if (jsonSub.has("k")) {
                sv.setFilter5(Intrinsics.areEqual(jsonSub.get("k").asText(), "+"));
            }
            if (jsonSub.has("l")) {
                sv.setFilter6(Intrinsics.areEqual(jsonSub.get("l").asText(), "+"));
            }
            if (jsonSub.has("m")) {
                sv.setFilter7(Intrinsics.areEqual(jsonSub.get("m").asText(), "+"));
            }
            if (jsonSub.has("n")) {
                sv.setFilter8(Intrinsics.areEqual(jsonSub.get("n").asText(), "+"));
            }
            if (jsonSub.has("o")) {
                String tmpStr = jsonSub.get("o").asText();
                sv.setServerAdmin(tmpStr);
            }
            if (jsonSub.has("p")) {
                String tmpStr = jsonSub.get("p").asText();
                sv.setScoreValue(tmpStr);
            }
            if (jsonSub.has("q")) {
                String tmpStr = jsonSub.get("q").asText();
                sv.setOpenVpnLink(tmpStr);
            }
            if (hasHttpHeader != 0) {
                sv.setCountryLocaleName(pickName(sv.getCountryLocaleName(), sv.getCountryName()));
                retArray.add(sv);
            }
        }
        return retArray;
    }

    public final boolean writeCacheFile(Context context, String fileName, String cacheData) {
        File dpfile = new File(context.getCacheDir(), fileName);
        Charset charset = Charsets.UTF_8;
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(dpfile), charset)) {
            writer.write(cacheData);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
