/*
 * Creates a batch of hotspot users through the ticket generator, saves each one in the local
 * database under one shared batch tag, and then makes sure the router has a cleanup script and a
 * scheduler that runs it. createBatch throws if router settings are not configured. The cleanup
 * step checks the settings again and returns false on any failure instead of throwing. All three
 * fields are built when the service is constructed, so the router connection is requested then,
 * not on the first batch.
 */
package mikrotik.api.hotspot;

import java.util.List;
import java.util.UUID;

import mikrotik.api.HotspotUser;
import mikrotik.api.RouterSettings;
import mikrotik.api.TicketGenerator;
import mikrotik.api.voucher.OutputFormat;
import mikrotik.api.network.RouterCommandService;
import mikrotik.api.store.LocalDatabase;

public final class HotspotBatchService
{
	private final TicketGenerator userService = new TicketGenerator();
	private final LocalDatabase settings = LocalDatabase.getInstance();
	private final RouterCommandService router = RouterCommandService.ensureConnected();

	public final List<HotspotUser> createBatch(String profile, String username, int quantity, double chargeAmount, OutputFormat format, boolean samePassword)
	{
        if (!RouterSettings.isConfigured())
		{
       		throw new IllegalStateException("MikroTik no está configurado. Ingrese a ⚙️ Configuración para configurar la IP y credenciales.");
		}

		// The tag is "BATCH-" plus the first 8 characters of a random UUID in upper case. For
		// example, a UUID starting "3f9a1c2e-" gives BATCH-3F9A1C2E, which ties together every
		// user from this call.
		String batchId = "BATCH-" + UUID.randomUUID().toString().substring(0, 8).toUpperCase();
		List<HotspotUser> generated = userService.createTickets(profile, username, quantity, chargeAmount, format, samePassword);

		for (var u : generated)
		{
			// Every user in the batch is stored with the same profile, charge, batch tag and
			// format label. Only the username and password differ from row to row.
			settings.saveFicha(u.getUsername(), u.getPassword(), profile, chargeAmount, batchId, format.getLabel());
		}

		// Runs only after all users are saved, so a router error during cleanup setup cannot undo
		// or block the batch that was just created.
		ensureAutoCleanup();
		return generated;
	}

	/** Limpieza automática en MikroTik: borra solo tickets agotados (uptime>=límite) cada 5 min en el router. */
	private boolean ensureAutoCleanup()
	{
        if (!RouterSettings.isConfigured())
		{
            return false;
		}

		String scriptName = "AutoCleanExpiredHotspotUsers";
		// Removes only users whose uptime has reached a nonzero limit-uptime. Users whose limit is
		// 0s, meaning no time limit, are never matched.
		String scriptSource = "/ip hotspot user remove [find where uptime >= limit-uptime and limit-uptime > 0s]";
		String createScriptCmd = "/system/script/add name=\"" + scriptName + "\" source=\"" + scriptSource + "\"";
		String runScriptCmd = "/system/scheduler/add name=\"ScheduleHotspotCleanup\" interval=5m on-event=\"" + scriptName + "\"";

		try
		{
			// Each add is preceded by a print query, so repeated batches do not create duplicate
			// scripts or schedulers. A null or empty result is treated as "not present".
			List<?> checkScript = router.executeOrThrow("/system/script/print where name=\"" + scriptName + "\"");
            if (checkScript == null || checkScript.isEmpty())
			{
               	router.executeQuietly(createScriptCmd);
			}

			List<?> checkScheduler = router.executeOrThrow("/system/scheduler/print where name=\"ScheduleHotspotCleanup\"");
            if (checkScheduler == null || checkScheduler.isEmpty())
			{
           		router.executeQuietly(runScriptCmd);
			}
            return true;
		}
		catch (Exception e)
		{
            // Any exception from the queries or adds ends the check and reports false. A script
            // added before the failure stays on the router.
            return false;
		}
	}
}
