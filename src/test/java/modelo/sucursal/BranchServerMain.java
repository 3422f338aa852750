package modelo.sucursal;

import api.AppSetting;
import javalin.ApiServer;

/**
 * La sucursal B de BranchSyncTest, en su propio proceso (su user.home, su base y su servidor REST):
 * sucursal 1 = A en el puerto args[1], sucursal 2 = B (local) en el puerto args[0].
 */
public final class BranchServerMain {

    public static void main(String[] args) {
        int port = Integer.parseInt(args[0]);
        // B reports its own URL with its own port, args[0].
        AppSetting.URL_SERVIDOR.setValue("http://localhost:" + port);
        // Ids 1 and 2 match the rows A saves, so both processes agree on which branch is which.
        new Sucursal("A", "http://localhost", Integer.parseInt(args[1]), "", true, false).saveWithId(1);
        new Sucursal("B", "http://localhost", port, "", true, false).saveWithId(2);
        // Inside B's process, B is the local branch.
        new Sucursal(2).markAsLocal();
        ApiServer.start();
    }
}
