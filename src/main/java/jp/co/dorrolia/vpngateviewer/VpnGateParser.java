/*
 * Turns server listings into lists of VpnGateUtils.ServerValue, from CSV text, from an HTML page
 * holding a server table, or from a parsed JSON array. It also pulls .ovpn download links out of
 * an HTML page into VpnGateUtils.OvpnFileUrl entries. The three list parsers share private
 * helpers: dropTrailingEmpty trims split results, htmlToText turns cell markup into
 * newline-separated text, findCountryName maps a country code to a display name, and pickName
 * falls back to the listed country name when that lookup fails. The class has no fields, so calls
 * are independent and may come in any order. Only parseCsv touches storage, writing each decoded
 * config into the app cache directory through writeCacheFile.
 */
package jp.co.dorrolia.vpngateviewer;

import android.content.Context;
import android.util.Base64;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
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

/**
 * parseCsv, parseHtml and parseConfigLinks each return a new empty list for an empty input string
 * rather than null, so callers can iterate the result directly.
 */
public final class VpnGateParser {
    private final String pickName(String localizedName, String englishName) {
        // The "Unknown" checked here is the placeholder findCountryName returns. For example
        // ("Unknown", "Japan") gives "Japan", ("Unknown", "") keeps "Unknown", and any real
        // localized name is kept as is.
        return Intrinsics.areEqual(localizedName, "Unknown") && englishName.length() != 0 ? englishName : localizedName;
    }

    private final String htmlToText(String input, boolean stripTags) {
        if (input.length() == 0) {
            return "";
        }
        // Matches exactly the four forms <br>, <br />, <BR> and <BR />; other spellings such as
        // <br/> or <Br> stay in the text unchanged.
        Regex brRegex = new Regex("<(br|br /|BR|BR /)>");
        String replaced = brRegex.replace(input, "\n");
        // When stripTags is false, remaining tags such as an img tag survive, and parseHtml relies
        // on that to read the flag path from the country cell. For example "a<br><b>b</b>" gives
        // "a\n<b>b</b>" without stripping and "a\nb" with it.
        if (stripTags && replaced.length() > 0) {
            replaced = new Regex("<[^>]+>").replace(replaced, "");
        }
        return replaced;
    }

    private final String findCountryName(Locale[] lcs, String code) {
        String name = "Unknown";
        for (Locale lc : lcs) {
            // The scan is linear and stops at the first locale whose country matches the code
            // ignoring case. The name comes from getDisplayCountry, so it is in the device's
            // default language. Without a match, the result stays "Unknown".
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
        // Searches backward from the last character for the final dot. For example "a/b.c.ovpn"
        // gives "ovpn", a value with no dot is returned whole, and "abc." gives "".
        int idx = StringsKt.lastIndexOf(value, ".", StringsKt.getLastIndex(value), false);
        if (idx == -1) {
            return value;
        }
        return value.substring(idx + 1);
    }

    private final Map<String, String> parseQuery(String url) {
        // A new map is returned for every call, and it is empty for empty input.
        HashMap<String, String> params = new HashMap<>();
        if (url.length() == 0) {
            return params;
        }

        // Turning "?" into "&" makes the part before the query its own segment. Decoding "&amp;"
        // stops HTML-escaped separators from leaving "amp;" on the front of keys.
        String tmpUrl = StringsKt.replace(
                StringsKt.replace(url, "?", "&", false),
                "&amp;",
                "&",
                false
        );
        String[] array = StringsKt.split(tmpUrl, new String[]{"&"}, false, 0)
                .toArray(new String[0]);
        if (!(array.length == 0)) {
            for (String pair : array) {
                String[] keyValue = StringsKt.split(pair, new String[]{"="}, false, 0).toArray(new String[0]);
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
        // The *100 and /100 cancel, so the raw integer is simply divided by 1048576. For example
        // "2097152" gives "2.0 Mbps" and "1572864" gives "1.5 Mbps". Empty input returns a bare
        // "0" without the unit, and non-numeric text makes Long.valueOf throw
        // NumberFormatException.
        return String.valueOf((float) (Long.valueOf(rowSpeed).longValue() * 100.0 / 1048576.0 / 100)) + " Mbps";
    }

    // Removes the trailing empty entries of a split result
    private static List<String> dropTrailingEmpty(List<String> list) {
        // Walks backward to the last non-empty element and keeps everything up to it. For example
        // ["a", "", "b", "", ""] gives ["a", "", "b"]. All-empty or empty input gives an empty
        // list, so a split of blank text reports length 0 instead of one empty piece.
        if (!list.isEmpty()) {
            ListIterator<String> iterator = list.listIterator(list.size());
            while (iterator.hasPrevious()) {
                if (iterator.previous().length() != 0) {
                    // After previous() returns the element at index i, nextIndex() is i, so take
                    // keeps i + 1 elements, the last of which is non-empty.
                    return CollectionsKt.take(list, iterator.nextIndex() + 1);
                }
            }
        }
        return CollectionsKt.emptyList();
    }

    /**
     * Reads CRLF-separated rows. Comma-separated data lines become entries. When getRecommended is
     * true, a line starting with "*" ends the parse and may add one extra entry. Base64 configs
     * are decoded and cached as a side effect.
     */
    public final ArrayList<VpnGateUtils.ServerValue> parseCsv(String oriCsv, Context context, boolean getRecommended) {
        ArrayList<VpnGateUtils.ServerValue> retArray = new ArrayList<>();

        String[] spl = StringsKt.split(oriCsv, new String[]{"\r\n"}, false, 0)
                .toArray(new String[0]);
        // Input using only "\n" line breaks stays a single element here, so it returns an empty
        // list just like empty input.
        if (spl.length < 2) {
            return retArray;
        }
        // Fetched once per call and reused by findCountryName for every row.
        Locale[] lcs = Locale.getAvailableLocales();
        for (String line : spl) {
            if (line.length() != 0) {
                // Lines starting with "*" or "#" are not server entries
                String firstChar = line.substring(0, 1);
                // Data lines always reach the continue further down, so only lines starting with
                // "*" or "#" fall through to the recommendation check.
                if (!Intrinsics.areEqual(firstChar, "*") && !Intrinsics.areEqual(firstChar, "#")) {
                    String[] csv = StringsKt.split(line, new String[]{","}, false, 0).toArray(new String[0]);
                    // Lines with fewer than 15 columns are ignored. Base64 text contains no
                    // commas, so an encoded config always stays whole in column 14.
                    if (csv.length >= 15) {
                        VpnGateUtils.ServerValue sv = new VpnGateUtils.ServerValue(false, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, false, false, false, false, 4194303, null);
                        // valid becomes 1 once column 1 supplies the IP address. ovpnData holds
                        // either column 14's raw "~" or the decoded config text. Both must be set
                        // before the entry can be stored.
                        int valid = 0;
                        String ovpnData = "";
                        for (int cnt = 0; cnt < csv.length; cnt++) {
                            // Empty columns also skip the storage check below, so they neither set
                            // fields nor trigger adding.
                            if (csv[cnt].length() == 0) {
                                continue;
                            }
                            if (cnt != 12) {
                                if (cnt != 14) {
                                    switch (cnt) {
                                        case 0:
                                            // For example "abc" becomes "abc.opengw.net".
                                            sv.setOpenGwHostName(csv[cnt] + ".opengw.net");
                                            break;
                                        case 1:
                                            sv.setIpAddress(csv[cnt]);
                                            valid = 1;
                                            break;
                                        case 2:
                                            sv.setScoreValue("Score: " + csv[cnt]);
                                            break;
                                        case 3:
                                            sv.setPingValue("Ping: " + csv[cnt] + " ms");
                                            break;
                                        case 4:
                                            // A NumberFormatException from formatMbps is not
                                            // caught, so it aborts the whole parse.
                                            sv.setNetworkSpeed(formatMbps(csv[cnt]));
                                            break;
                                        case 5:
                                            sv.setCountryName(csv[cnt]);
                                            break;
                                        case 6:
                                            // Lowercasing with English rules makes "JP" become
                                            // "jp" whatever the device locale is. The localized
                                            // name found from it may still be "Unknown" until
                                            // pickName replaces it.
                                            sv.setCountryShortName(csv[cnt].toLowerCase(Locale.ENGLISH));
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
                                        // Columns 10, 11, 13 and any column past 14 set nothing.
                                        default:
                                            break;
                                    }
                                } else {
                                    // Column 14 is either "~" or a Base64 encoded OpenVPN config
                                    if (Intrinsics.areEqual(csv[cnt], "~")) {
                                        // "~" is kept verbatim so the storage step below takes the
                                        // cached-file path instead of writing a file.
                                        ovpnData = csv[cnt];
                                    } else {
                                        // Base64.decode throws IllegalArgumentException on
                                        // malformed input, and it is not caught here.
                                        ovpnData = new String(Base64.decode(csv[cnt], Base64.DEFAULT), Charsets.UTF_8);
                                    }
                                }
                            } else {
                                sv.setServerAdmin(csv[cnt]);
                            }
                            // This check runs after each non-empty column, but ovpnData is only
                            // filled at column 14, so that is where the entry is first stored.
                            if (valid != 0 && ovpnData.length() > 0) {
                                String fileName = StringsKt.replace(sv.getIpAddress(), ".", "_", false) + "_csv.ovpn";
                                if (Intrinsics.areEqual(ovpnData, "~")) {
                                    sv.setFilter7(true);
                                    // This is the same path writeCacheFile writes to, so a config
                                    // saved by an earlier parse is found here. If the file is
                                    // absent, the IP address is stored as the OpenVPN link
                                    // instead. The entry counts as valid either way.
                                    String cacheFile = context.getCacheDir().toString() + "/" + fileName;
                                    File f = new File(cacheFile);
                                    if (!f.exists()) {
                                        sv.setOpenVpnLink(sv.getIpAddress());
                                    }
                                    valid = 1;
                                } else if (!writeCacheFile(context, fileName, ovpnData)) {
                                    valid = 0;
                                } else {
                                    sv.setFilter7(true);
                                    valid = 1;
                                }
                                if (valid != 0) {
                                    // Replaces an "Unknown" locale lookup with the country name
                                    // from column 5 just before the entry is added.
                                    sv.setCountryLocaleName(pickName(sv.getCountryLocaleName(), sv.getCountryName()));
                                    retArray.add(sv);
                                }
                            }
                        }
                    }
                    continue;
                }
            }
            // Reached only by lines starting with "*" or "#"; "#" lines pass through without
            // effect.
            if (getRecommended && line.length() > 0) {
                if (Intrinsics.areEqual(line.substring(0, 1), "*")) {
                    // Only a line containing the "*vpn_servers^" marker adds an entry. The return
                    // below still ends the parse at the first "*" line, whether or not it contains
                    // the marker.
                    if (StringsKt.contains(line, "*vpn_servers^", false)) {
                        String[] fields = StringsKt.split(line, new String[]{"^"}, false, 0)
                                .toArray(new String[0]);
                        // Only the second "^"-separated field is used, and a line with a single
                        // field adds nothing before returning.
                        if (fields.length >= 2) {
                            retArray.add(new VpnGateUtils.ServerValue(false, null, null, null, fields[1], null, null, null, null, null, null, null, null, null, null, null, null, null, false, false, false, false, 4194287, null));
                        }
                    }
                    // Entries already collected from earlier data lines are returned together with
                    // the recommended one.
                    return retArray;
                }
            }
        }
        return retArray;
    }

    /**
     * Scrapes the server table from a page. langKind is used only to build the absolute link for
     * the OpenVPN column.
     */
    public final ArrayList<VpnGateUtils.ServerValue> parseHtml(String oriHtml, String langKind) {
        ArrayList<VpnGateUtils.ServerValue> retArray = new ArrayList<>();

        // Only the text after the first Label_Table span opener counts; a page without it gives an
        // empty list.
        String[] resultSpan = dropTrailingEmpty(StringsKt.split(oriHtml, new String[]{"<span id=\"Label_Table\"><table"}, false, 0))
                .toArray(new String[0]);
        if (resultSpan.length < 2) {
            return retArray;
        }
        // A remainder of 8 characters or fewer is treated as having no table.
        if (resultSpan[1].length() <= 8) {
            return retArray;
        }

        // Keeps the table body up to the first closing table tag.
        String[] resultTable = dropTrailingEmpty(StringsKt.split(resultSpan[1], new String[]{"</table>"}, false, 0))
                .toArray(new String[0]);
        if (!(resultTable.length == 0) && !(resultTable[0].length() == 0)) {
            // Removing line breaks and tabs first means line structure inside a cell later comes
            // only from br tags through htmlToText.
            Regex whitespaceRegex = new Regex("[\n\r\t]");
            String replaced = whitespaceRegex.replace(resultTable[0], "");

            // Dropping attributes from every td opener lets "<td>" work as a single split
            // separator. Removing closing tags keeps them out of the cell text.
            String tmpHtml2 = new Regex("<td([^>]+)>").replace(replaced, "<td>");
            String replaced2 = StringsKt.replace(
                    StringsKt.replace(tmpHtml2, "</tr>", "", false), "</td>", "", false);
            String[] spl = dropTrailingEmpty(StringsKt.split(replaced2, new String[]{"<tr>"}, false, 0))
                    .toArray(new String[0]);
            if (spl.length == 0) {
                return retArray;
            }
            Locale[] lcs = Locale.getAvailableLocales();
            for (String row : spl) {
                // Single quotes become double so the attribute splits in the country and link
                // cells only need to look for '"'.
                String quotedRow = new Regex("'").replace(row, "\"");
                // Piece 0 is whatever comes before the first <td>, so the first table column is
                // cell 1.
                String[] arrayData = dropTrailingEmpty(StringsKt.split(quotedRow, new String[]{"<td>"}, false, 0))
                        .toArray(new String[0]);
                // Rows need at least 10 cells and an img tag in the first column; other rows are
                // skipped.
                if (arrayData.length >= 10 && StringsKt.contains(arrayData[1], "<img", false)) {
                    VpnGateUtils.ServerValue sv = new VpnGateUtils.ServerValue(false, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, false, false, false, false, 4194303, null);
                    int valid = 0;
                    for (int idx = 0; idx < arrayData.length; idx++) {
                        String cell = arrayData[idx];
                        // Cells of 5 characters or fewer are skipped entirely, so none of the
                        // cases below runs for them and their fields keep the constructor values.
                        if (cell.length() > 5) {
                            String cellHtml = new Regex("</td>").replace(cell, "");
                            switch (idx) {
                                case 1: {
                                    // Country name and flag image, whose file name is the country code
                                    String[] countryLines = dropTrailingEmpty(StringsKt.split(htmlToText(cellHtml, false), new String[]{"\n"}, false, 0)).toArray(new String[0]);
                                    // For example cell text <img src="x/y/JP.png">\nJapan: the
                                    // last line becomes the country name, and the first line split
                                    // on '"' gives "x/y/JP.png" as piece 1. Its last path segment
                                    // "JP.png" then yields code "jp".
                                    if (countryLines.length > 1) {
                                        sv.setCountryName(countryLines[countryLines.length - 1]);
                                        if (countryLines[0].length() > 0) {
                                            String[] quotedParts = dropTrailingEmpty(StringsKt.split(countryLines[0], new String[]{"\""}, false, 0)).toArray(new String[0]);
                                            if (quotedParts.length > 1) {
                                                String[] img = dropTrailingEmpty(StringsKt.split(quotedParts[1], new String[]{"/"}, false, 0)).toArray(new String[0]);
                                                if (!(img.length == 0)) {
                                                    String tmpStr = StringsKt.replace(img[img.length - 1], ".png", "", false);
                                                    sv.setCountryShortName(tmpStr.toLowerCase(Locale.ENGLISH));
                                                    sv.setCountryLocaleName(findCountryName(lcs, sv.getCountryShortName()));
                                                }
                                            }
                                        }
                                    }
                                    break;
                                }
                                case 2: {
                                    String[] hostLines = dropTrailingEmpty(StringsKt.split(htmlToText(cellHtml, true), new String[]{"\n"}, false, 0)).toArray(new String[0]);
                                    if (hostLines.length > 1) {
                                        sv.setOpenGwHostName(hostLines[0]);
                                        sv.setIpAddress(hostLines[1]);
                                        if (hostLines.length > 2) {
                                            String realHost = hostLines[2];
                                            if (realHost.length() > 0) {
                                                if (Intrinsics.areEqual(realHost.substring(0, 1), "(")) {
                                                    // Drops the first and last character, so
                                                    // "(host.example)" becomes "host.example".
                                                    realHost = realHost.substring(1, realHost.length() - 1);
                                                }
                                            }
                                            sv.setRealIspHostName(realHost);
                                        }
                                        valid = 1;
                                    }
                                    break;
                                }
                                case 3: {
                                    // Expects sessions and uptime lines, with the user count as an
                                    // optional third line.
                                    String[] sessionLines = dropTrailingEmpty(StringsKt.split(htmlToText(cellHtml, true), new String[]{"\n"}, false, 0)).toArray(new String[0]);
                                    if (sessionLines.length > 1) {
                                        sv.setSessions(sessionLines[0]);
                                        sv.setUpTime(sessionLines[1]);
                                        if (sessionLines.length > 2) {
                                            sv.setAllUsers(sessionLines[2]);
                                        }
                                    }
                                    break;
                                }
                                case 4: {
                                    String[] speedLines = dropTrailingEmpty(StringsKt.split(htmlToText(cellHtml, true), new String[]{"\n"}, false, 0)).toArray(new String[0]);
                                    if (speedLines.length > 1) {
                                        sv.setNetworkSpeed(speedLines[0]);
                                        sv.setPingValue(speedLines[1]);
                                    }
                                    break;
                                }
                                case 5:
                                    // Only cells longer than 5 characters reach here, so this
                                    // comparison is always true and the flag is set whenever the
                                    // cell has content.
                                    sv.setFilter5(cellHtml.length() > 1);
                                    break;
                                case 6:
                                    sv.setFilter6(cellHtml.length() > 1);
                                    break;
                                case 7: {
                                    sv.setFilter7(cellHtml.length() > 1);
                                    if (cellHtml.length() > 1) {
                                        String[] linkParts = dropTrailingEmpty(StringsKt.split(cellHtml, new String[]{"\""}, false, 0)).toArray(new String[0]);
                                        if (linkParts.length > 1 && linkParts[1].length() > 0) {
                                            sv.setOpenVpnLink("https://www.vpngate.net/" + langKind + "/" + linkParts[1]);
                                        }
                                    }
                                    break;
                                }
                                case 8:
                                    sv.setFilter8(cellHtml.length() > 1);
                                    break;
                                case 9: {
                                    String[] adminLines = dropTrailingEmpty(StringsKt.split(htmlToText(cellHtml, true), new String[]{"\n"}, false, 0)).toArray(new String[0]);
                                    if (!(adminLines.length == 0)) {
                                        // Only the first text line of the admin cell is kept.
                                        sv.setServerAdmin(adminLines[0]);
                                    }
                                    break;
                                }
                                case 10: {
                                    String[] scoreLines = dropTrailingEmpty(StringsKt.split(htmlToText(cellHtml, true), new String[]{"\n"}, false, 0)).toArray(new String[0]);
                                    if (!(scoreLines.length == 0)) {
                                        // Only the first line is kept, with any carriage return
                                        // removed.
                                        sv.setScoreValue(new Regex("\r").replace(scoreLines[0], ""));
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    }
                    // Rows whose host cell had fewer than two lines are dropped, even if other
                    // cells were read.
                    if (valid != 0) {
                        sv.setCountryLocaleName(pickName(sv.getCountryLocaleName(), sv.getCountryName()));
                        retArray.add(sv);
                    }
                }
            }
        }
        return retArray;
    }

    /**
     * Collects links whose text ends in ".ovpn" and whose query names a host, a port and a udp or
     * tcp key, producing one OvpnFileUrl for each.
     */
    public final ArrayList<VpnGateUtils.OvpnFileUrl> parseConfigLinks(String oriHtml) {
        ArrayList<VpnGateUtils.OvpnFileUrl> retArray = new ArrayList<>();
        if (oriHtml.length() == 0) {
            return retArray;
        }

        String tmpHtml2 = new Regex("[\n\r\t]")
                .replace(oriHtml, "");
        if (tmpHtml2.length() == 0) {
            return retArray;
        }

        // Matches href=" plus the following run of non-quote characters. group() returns the whole
        // match, including the href=" prefix.
        Pattern pattern = Pattern.compile("(href=\"([^\"]+))+?");
        Matcher matcher = pattern.matcher(tmpHtml2);
        if (matcher.find()) {
            ArrayList<String> matchArray = new ArrayList<>();
            do {
                matchArray.add(matcher.group());
            } while (matcher.find());
            for (String match : matchArray) {
                if (match.length() == 0) {
                    continue;
                }
                // Takes the text after the last dot of the whole match, so only links ending in
                // ".ovpn" pass the test below.
                String extension = lastSegment(match);
                if (extension.length() == 0) {
                    continue;
                }
                // Empty extensions were already skipped, so only "ovpn" gets through here.
                if (!(extension.length() > 0) || Intrinsics.areEqual(extension, "ovpn")) {
                    String oriUrl = "https://www.vpngate.net/" + StringsKt.replace(match, "href=\"/", "", false);
                    // Links that contain ".opengw.net" are skipped.
                    if (!StringsKt.contains(oriUrl, ".opengw.net", false)) {
                        String url = StringsKt.replace(oriUrl, "&amp;", "&", false);
                        Map<String, String> params = parseQuery(url);
                        if (!params.isEmpty()) {
                            String proto = "";
                            String port = "";
                            String host = "";
                            // Only the host, port, udp and tcp keys matter, and proto takes the
                            // key name, not its value. If both udp and tcp appear, whichever one
                            // HashMap iteration reaches last is used.
                            for (Map.Entry<String, String> entry : params.entrySet()) {
                                String key = entry.getKey();
                                String value = entry.getValue();
                                if (Intrinsics.areEqual(key, "host")) {
                                    host = value;
                                } else if (Intrinsics.areEqual(key, "port")) {
                                    port = value;
                                } else if (Intrinsics.areEqual(key, "udp")) {
                                    proto = key;
                                } else if (Intrinsics.areEqual(key, "tcp")) {
                                    proto = key;
                                }
                            }
                            // All three values must be non-empty, or the link is dropped.
                            if (proto.length() > 0) {
                                if (port.length() > 0) {
                                    if (host.length() > 0) {
                                        String fileName = StringsKt.replace(host, ".", "_", false) + "_" + proto + ".ovpn";
                                        retArray.add(new VpnGateUtils.OvpnFileUrl(proto, port, url, fileName));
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

    /**
     * Iterating the JsonNode visits each element of an array, or each value of an object. Each
     * element that has key "d" becomes an entry.
     */
    public final ArrayList<VpnGateUtils.ServerValue> parseJson(JsonNode jsonObj) {
        ArrayList<VpnGateUtils.ServerValue> retArray = new ArrayList<>();
        Locale[] lcs = Locale.getAvailableLocales();
        for (JsonNode jsonSub : jsonObj) {
            VpnGateUtils.ServerValue sv = new VpnGateUtils.ServerValue(false, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, false, false, false, false, 4194303, null);
            int valid = 0;
            if (jsonSub.has("b")) {
                String tmpStr = jsonSub.get("b").asText();
                // The country code is the last path segment of "b" without ".png", lowercased the
                // same way as the HTML flag cell.
                String[] pathParts = dropTrailingEmpty(StringsKt.split(tmpStr, new String[]{"/"}, false, 0)).toArray(new String[0]);
                if (!(pathParts.length == 0)) {
                    String tmpStr2 = StringsKt.replace(pathParts[pathParts.length - 1], ".png", "", false);
                    sv.setCountryShortName(tmpStr2.toLowerCase(Locale.ENGLISH));
                    sv.setCountryLocaleName(findCountryName(lcs, sv.getCountryShortName()));
                }
            }
            if (jsonSub.has("e")) {
                String tmpStr = jsonSub.get("e").asText();
                if (tmpStr.length() > 0) {
                    // Strips wrapping parentheses by dropping the first and last character, as in
                    // the HTML host cell.
                    if (Intrinsics.areEqual(tmpStr.substring(0, 1), "(")) {
                        tmpStr = tmpStr.substring(1, tmpStr.length() - 1);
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
                // Only "d" marks an element as valid, so elements without it are dropped however
                // many other keys they carry.
                sv.setIpAddress(tmpStr);
                valid = 1;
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
                // The flags are true only for the exact text "+"; any other value gives false.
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
                // "q" is stored verbatim as the link, unlike parseHtml, which adds the site base
                // and language.
                sv.setOpenVpnLink(tmpStr);
            }
            if (valid != 0) {
                sv.setCountryLocaleName(pickName(sv.getCountryLocaleName(), sv.getCountryName()));
                retArray.add(sv);
            }
        }
        return retArray;
    }

    public final boolean writeCacheFile(Context context, String fileName, String cacheData) {
        // Creates the file in the cache directory or truncates an existing one, since
        // FileOutputStream opens without append.
        File cacheFile = new File(context.getCacheDir(), fileName);
        // The writer is closed before the method finishes, so an IOException while opening,
        // writing or closing is caught. A failed close therefore also returns false.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(cacheFile), Charsets.UTF_8)) {
            writer.write(cacheData);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            // After the stack trace is printed, the false result makes parseCsv drop the server
            // entry.
            return false;
        }
    }
}
