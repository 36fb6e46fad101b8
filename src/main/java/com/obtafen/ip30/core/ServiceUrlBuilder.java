/*
 * Builds the query strings for two requests to the IP30 server: a dynamic one with the client's
 * current status and position, and a static one with identity and names. fetch sends one of them
 * and stores the parsed result. Both start with software version, client id and password, and
 * optional parameters are added only when their data is set. fetch empties the two service maps
 * first, so after a failed call they stay empty, while settings keeps its previous contents.
 */
package com.obtafen.ip30.core;

import app.auth.rpc.HttpTransport;

import com.obtafen.util.DataUtils;

import java.util.Locale;
import java.util.TreeMap;

public class ServiceUrlBuilder {

    public String password = "";
    public int softwareVersion = 0;
    public String applicationName = "";
    public ClientInfo state = new ClientInfo();
    TreeMap<String, ClientInfo.ContactInfo>    services = new TreeMap<>();
    TreeMap<String, ClientInfo.ClientStatus>   serviceStatuses = new TreeMap<>();
    public TreeMap<String, String> settings = new TreeMap<>();

    /**
     * Example: softwareVersion 12 gives a prefix of
     * InfoDynamic.1.IP30.PayCo?SoftwareVersion=12&ClientID= followed by the encoded client id and
     * password.
     */
    public String buildDynamicQuery() {
        StringBuilder query = new StringBuilder();
        // Locale.US keeps digits ASCII and decimals with a dot whatever the device locale is.
        query.append(String.format(Locale.US, "%s?SoftwareVersion=%d&ClientID=%s&Password=%s",
                "InfoDynamic.1.IP30.PayCo",
                softwareVersion,
                DataUtils.urlEncode(state.clientId),
                DataUtils.urlEncode(password)
        ));

        // Skipped for a null or empty name, so the parameter is absent rather than empty.
        if (applicationName != null && applicationName.length() > 0) {
            query.append("&ApplicationName=");
            query.append(DataUtils.urlEncode(applicationName));
        }

        if (state.status.hasStatus()) {
            query.append(String.format(Locale.US, "&ClientStatus=%d", state.status.statusCode));
        }

        // Position goes out only when the location reports itself valid; %f prints six decimals,
        // so a latitude of 12.5 becomes 12.500000.
        if (state.status.location.Valid()) {
            query.append(String.format(Locale.US, "&PositionSource=Gps&Latitude=%f&Longitude=%f",
                    state.status.location.lat,
                    state.status.location.lon
            ));

            if (state.status.location.UtcIsSet()) {
                query.append("&PositionUTC=");
                query.append(DataUtils.formatTimestamp(state.status.location.timeUtc));
            }
            if (state.status.location.SpeedIsSet()) {
                query.append(String.format(Locale.US, "&Speed=%f", state.status.location.speed));
            }
            if (state.status.location.CourseIsSet()) {
                query.append(String.format(Locale.US, "&MovingDirection=%d", state.status.location.course));
            }
        }

        // The destination id is sent only with status code 1 and a non-empty id.
        if (state.status.destinationId.length() > 0 && state.status.statusCode == 1) {
            query.append("&DestinationID=");
            query.append(DataUtils.urlEncode(state.status.destinationId));
        }

        // Does not look at the status code: with status 1, id "-1" and some text, both
        // DestinationID=-1 and DestinationText are appended.
        if (state.status.destinationId.equals("-1") && state.status.destinationText.length() > 0) {
            query.append("&DestinationText=");
            query.append(DataUtils.urlEncode(state.status.destinationText));
        }

        return query.toString();
    }

    public String buildDynamicUrl()
    {
        return "https://www.ip30-server.example/" + buildDynamicQuery();
    }

    public String buildStaticQuery()
    {
        StringBuilder query = new StringBuilder();
        query.append(String.format(Locale.US, "%s?SoftwareVersion=%d&ClientID=%s&Password=%s",
                "InfoStatic.IP30.PayCo",
                softwareVersion,
                DataUtils.urlEncode(state.clientId),
                DataUtils.urlEncode(password)
        ));
        // When set, the client id is sent twice, as ClientID and again as DeviceID.
        if (state.clientId.length() > 0) {
            query.append("&DeviceID=" + DataUtils.urlEncode(state.clientId));
        }
        // Names are appended even when empty, giving FirstName= with no value.
        query.append("&FirstName=" + DataUtils.urlEncode(state.contact.firstName));
        query.append("&LastName=" + DataUtils.urlEncode(state.contact.lastName));
        query.append("&ClientType=1");
        return query.toString();
    }

    public String buildStaticUrl()
    {
        return "https://www.ip30-server.example/" + buildStaticQuery();
    }

    /**
     * Returns true only when the connection succeeds and the parsed response reports success; an
     * exception while parsing is caught and also gives false.
     */
    public boolean fetch(boolean isDynamic) {
        services.clear();
        serviceStatuses.clear();

        HttpTransport transport = new HttpTransport();
        transport.url = isDynamic ? buildDynamicUrl() : buildStaticUrl();
        boolean success = transport.connect();
        if (success) {
            try {
                Ip30Response holder = new Ip30Response();
                holder.parse(transport.response.body);

                if (holder.isSuccess()) {
                    // The maps are replaced by the response's own objects rather than copied into
                    // the existing ones.
                    services = holder.clientStatics;
                    serviceStatuses = holder.clientDynamics;
                    settings = holder.destinations;
                    return true;
                }
            } catch (Exception ex) {
            }
        }
        return false;
    }

}
