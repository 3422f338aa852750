/*
 * Immutable value holding one hotspot login created on the router: its credentials, profile,
 * price, expiry and format, all fixed at construction.
 */
package mikrotik.api;

import java.time.LocalDateTime;

/**
 * Ficha (usuario hotspot) recién creada en el router, como la devuelven TicketGenerator y
 * HotspotBatchService.
 */
public final class HotspotUser {

    private final int id;
    private final String username;
    private final String password;
    private final String profile;
    private final double price;
    private final LocalDateTime expiration;
    private final String format;

    /**
     * No argument is checked, so null strings or a null expiration are stored as given and
     * returned as is by the getters.
     */
    public HotspotUser(int id, String username, String password, String profile, double price,
            LocalDateTime expiration, String format) {
        this.id = id;
        this.username = username;
        this.password = password;
        this.profile = profile;
        this.price = price;
        this.expiration = expiration;
        this.format = format;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getProfile() {
        return profile;
    }

    /**
     * The expiration is a LocalDateTime, which carries no time zone.
     */
    public LocalDateTime getExpiration() {
        return expiration;
    }
}
