/*
 * Plays the host for the add-on: deploys its component, opens the default repository, and diffs
 * two files given on the command line.
 */
package org.renterio.audit.advanced.blob.example;

import java.io.File;
import java.util.Locale;
import java.util.Map;

import org.renterio.audit.advanced.blob.BlobDiffService;
import org.renterio.audit.advanced.blob.DiffEligibility;
import org.renterio.audit.advanced.blob.DiffResult;
import org.renterio.ecm.core.api.Blob;
import org.renterio.ecm.core.api.CoreInstance;
import org.renterio.ecm.core.api.CoreSession;
import org.renterio.ecm.core.api.PathRef;
import org.renterio.ecm.core.api.impl.blob.FileBlob;
import org.renterio.runtime.api.Framework;

public class BlobDiffExample {

    /**
     * Maps a lower-case file extension to the mime type the blob is given; blob() looks it up and
     * falls back to application/octet-stream for any other extension.
     */
    protected static final Map<String, String> MIME_TYPES = Map.of( //
            "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", //
            "xlsm", "application/vnd.ms-excel.sheet.macroEnabled.12", //
            "xls", "application/vnd.ms-excel", //
            "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", //
            "pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation", //
            "pdf", "application/pdf");

    public static void main(String[] args) {
        // Exits with status 2 before either argument is read whenever not exactly two paths are
        // given.
        if (args.length != 2) {
            System.err.println("usage: BlobDiffExample OLD NEW");
            System.exit(2);
        }
        // Deploys the component first so that the service lookup below finds it.
        Framework.deploy("OSGI-INF/blob-diff-service.xml");
        CoreSession session = CoreInstance.openCoreSession("default");
        // Reports whether the /change-diff container exists once the repository is open.
        System.out.println("/change-diff exists: " + session.exists(new PathRef("/change-diff")));
        Blob before = blob(args[0]);
        Blob after = blob(args[1]);
        BlobDiffService service = Framework.getService(BlobDiffService.class);
        // Each blob's own mime type, set from its extension, is passed as the before and after
        // type.
        DiffEligibility eligibility = service.getEligibility(before.getMimeType(), after.getMimeType(), before, after);
        System.out.println("eligibility: " + eligibility);
        // The diff runs only when the pair is eligible; otherwise only the eligibility is printed.
        if (eligibility == DiffEligibility.ELIGIBLE) {
            DiffResult result = service.diff(before, after);
            System.out.println("status: " + result.status().value() + ", truncated: " + result.truncated());
            result.lines().forEach(System.out::println);
        }
    }

    protected static Blob blob(String path) {
        File file = new File(path);
        String name = file.getName();
        // Takes the text after the last dot, lower-cased: "Report.XLSX" gives "xlsx", while a name
        // with no dot gives lastIndexOf -1, so the whole name is used.
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        return new FileBlob(file, MIME_TYPES.getOrDefault(extension, "application/octet-stream"), null, name, null);
    }
}
