/*
 * Drives the JDK keytool as a child process to create a server key pair and one per client, export
 * each certificate to a file and cross-import the certificates into truststores for mutual
 * authentication, then optionally check the results. generateAllCertificate orders the steps by
 * dependency: optional cleanup, the server key pair and export, then for each client its key pair,
 * export and both truststore imports, then optional verification. Each step turns a
 * CertificaterInput and a CertificateParam into an argument array for executeCommand. All progress
 * text, keytool's own output included, goes to one CertificateOutput sink.
 */
package net.alsazo.springboot.network.certificate;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.object.StringSet;

public class CertificateGenerator {
	
	/**
	 * Sink for every progress line; setOutput hands CertificateOutput::none to
	 * ObjectHelper.useOrDefault as the default for a null argument.
	 */
	private CertificateOutput output;
	
	private static class Strings {
		
		private static final String ARG_ALIAS = "-alias";
		private static final String ARG_FILE = "-file";
		private static final String ARG_KEYSTORE = "-keystore";
		private static final String ARG_STOREPASS = "-storepass";
		
	}
	
	/**
	 * Printed between phases by generateAllCertificate; it can be replaced with setSeparator.
	 */
	private String separator = "==============================================================";
	
	
	public CertificateGenerator() {
		this(null);
	}
	
	public CertificateGenerator(CertificateOutput output) {
		setOutput(output);
	}
	
	
	public CertificateGenerator setOutput(CertificateOutput output) {
		this.output = ObjectHelper.useOrDefault(output, CertificateOutput::none);
		return this;
	}
	
	public CertificateGenerator setSeparator(String separator) {
		this.separator = separator;
		return this;
	}
	
	/**
	 * The export must follow -genkeypair because it reads the key pair from the keystore the first
	 * command writes. A failure in either command throws from executeCommand before the success
	 * line is printed.
	 */
	public void generateServerCertificate(final CertificaterInput input) throws Exception {
		output.onCertificateOutput("Generate server certificate ...");
		String[] keyPairCommand = createKeyPairCommand(input, input.getServer());
		executeCommand("Server Key Pair", keyPairCommand);
		String[] exportCertCommand = createExportCertCommand(input, input.getServer());
        executeCommand("Export Server Certificate", exportCertCommand);
        output.onCertificateOutput("✓ Success generate server certificate: \"" + input.getOutputDirectory() + File.separator + input.getServer().getKeystore() + "\"");
	}
	
	public void generateClientCertificate(CertificaterInput input) throws Exception {
		generateClientCertificate(input, null);
	}
	
	/**
	 * A null inClient falls to the supplier, which takes the first element of input.getClients()
	 * or yields null for a missing or empty list. A null client makes the method do nothing, with
	 * no exception.
	 */
	public void generateClientCertificate(CertificaterInput input, CertificateParam inClient) throws Exception {
		final CertificateParam client = ObjectHelper.useOrDefault(inClient, () -> 
			input.getClients() != null && !input.getClients().isEmpty() ? input.getClients().get(0) : null
		);
		if (client != null) {
			output.onCertificateOutput("Generate client '" + client.getAlias() + "' certificate ...");
			String[] keyPairCommand = createKeyPairCommand(input, client);
			executeCommand("Client '" + client.getAlias() + "' Key Pair", keyPairCommand);
			String[] exportCertCommand = createExportCertCommand(input, client);
	        executeCommand("Export Client '" + client.getAlias() + "' Certificate", exportCertCommand);
	        output.onCertificateOutput("✓ Success generate client '" + client.getAlias() + "' certificate: \"" + input.getOutputDirectory() + File.separator + client.getKeystore() + "\"");
		}
	}
	
	public void createTrustStores(CertificaterInput input) throws Exception {
		createTrustStores(input, null);
	}
	
	/**
	 * Both exported certificate files must already exist. The server certificate goes into this
	 * client's truststore under the server alias, and the client certificate goes into the server
	 * truststore under the client alias; both stores are opened with input.getTrustStorePass().
	 * The -noprompt option stops keytool asking for confirmation. Called for clients client-0 and
	 * client-1, the server truststore ends up holding both aliases.
	 */
	public void createTrustStores(CertificaterInput input, CertificateParam inClient) throws Exception {
		final CertificateParam client = ObjectHelper.useOrDefault(inClient, () -> 
			input.getClients() != null && !input.getClients().isEmpty() ? input.getClients().get(0) : null
		);
		if (client != null) {
			output.onCertificateOutput("Create Server Client '" + client.getAlias() + "' truststore ...");
			String[] clientTrustCommand = {
					input.getKeytoolFile(),
					"-importcert",
					Strings.ARG_ALIAS, input.getServer().getAlias(),
					Strings.ARG_FILE, input.getOutputDirectory() + File.separator + input.getServer().getFile(),
					Strings.ARG_KEYSTORE, input.getOutputDirectory() + File.separator + client.getTruststore(),
					Strings.ARG_STOREPASS, input.getTrustStorePass(),
					"-noprompt"
			};
			executeCommand("Client '" + client.getAlias() + "' truststore", clientTrustCommand);
			
			String[] serverTrustCommand = {
					input.getKeytoolFile(),
					"-importcert",
					Strings.ARG_ALIAS, client.getAlias(),
					Strings.ARG_FILE, input.getOutputDirectory() + File.separator + client.getFile(),
					Strings.ARG_KEYSTORE, input.getOutputDirectory() + File.separator + input.getServer().getTruststore(),
					Strings.ARG_STOREPASS, input.getTrustStorePass(),
					"-noprompt"
			};
			executeCommand("Server Client '" + client.getAlias() + "' truststore", serverTrustCommand);
			output.onCertificateOutput("✓ TrustStores created for mutual authentication");
		}
	}
	
	public void cleanupGeneratedFiles(CertificaterInput input) {
		cleanupGeneratedFiles(input, null);
	}
	
	/**
	 * Gathers the server's keystore, truststore and certificate names plus the same three for each
	 * client, then deletes them inside the output directory. Only regular files whose delete()
	 * succeeds are logged and counted, so absent names pass quietly; one client with all six
	 * distinct files present reports 6 deleted files. With no client list, only the server's three
	 * names are tried.
	 */
	public void cleanupGeneratedFiles(CertificaterInput input, List<CertificateParam> inClients) {
		List<CertificateParam> clients = ObjectHelper.useOrDefault(inClients, () -> 
			input.getClients() != null && !input.getClients().isEmpty() ? input.getClients() : null
		);
		output.onCertificateOutput("Cleaning generated files...");
		StringSet filesToDelete = new StringSet();
		filesToDelete.add(input.getServer().getKeystore());		// Server keystore
        filesToDelete.add(input.getServer().getTruststore());	// Server truststore
        filesToDelete.add(input.getServer().getFile()); 		// Server certificate
        if (clients != null) {
        	for (CertificateParam client : clients) {
        		filesToDelete.add(client.getKeystore());		// Client keystore
        		filesToDelete.add(client.getTruststore());		// Client truststore
                filesToDelete.add(client.getFile());			// Client certificate
        	}
        }
        int deletedCount = 0;
        for (String fileName : filesToDelete) {
            File file = new File(input.getOutputDirectory(), fileName);
            if (file.isFile() && file.delete()) {
            	output.onCertificateOutput("  ✓ Deleted: " + fileName);
                deletedCount++;
            }
        }
        output.onCertificateOutput("Cleaning completed: " + deletedCount + " deleted files");
	}
	
    public void verifyGeneratedFiles(CertificaterInput input) throws Exception {
    	verifyGeneratedFiles(input, null);
    }
    
    /**
     * Each client is checked together with the server's three files, logging each file's size or
     * absence, and then its keystores are opened. With neither inClients nor a non-empty
     * input.getClients(), nothing is checked, the server files included.
     */
    public void verifyGeneratedFiles(CertificaterInput input, List<CertificateParam> inClients) throws Exception {
    	List<CertificateParam> clients = ObjectHelper.useOrDefault(inClients, () -> 
    		input.getClients() != null && !input.getClients().isEmpty() ? input.getClients() : null
		);
    	if (clients != null) {
    		for (CertificateParam client : clients) {
    			output.onCertificateOutput("Check generated files...");
                // Daftar file yang diharapkan
    			StringSet expectedFiles = new StringSet();
    			expectedFiles.add(input.getServer().getKeystore());			// Server keystore
    			expectedFiles.add(input.getServer().getTruststore());		// Server truststore
    			expectedFiles.add(input.getServer().getFile());				// Server certificate
    			expectedFiles.add(client.getKeystore());					// Client keystore
    			expectedFiles.add(client.getTruststore());					// Client truststore
    			expectedFiles.add(client.getFile());						// Client certificate
    			boolean allFilesExist = true;
                for (String fileName : expectedFiles) {
                    File file = new File(input.getOutputDirectory(), fileName);
                    if (file.isFile()) {
                        long size = file.length();
                        output.onCertificateOutput("  ✓ " + fileName + " (" + size + " bytes)");
                    } else {
                    	output.onCertificateOutput("  ✗ " + fileName + " NOT found");
                        allFilesExist = false;
                    }
                }
                // Throws only after all six names are logged, so the output lists every missing
                // file rather than just the first.
                verifyGeneratedFiles0(allFilesExist);
                verifyKeyStoreContent(input, client);
    		}
    	}
    }
    
    private void verifyGeneratedFiles0(boolean allFilesExist) throws Exception {
		if (!allFilesExist) {
            throw new Exception("Some files were not generated correctly");
        }
	}
    
    public void generateAllCertificate(CertificaterInput input, boolean cleanup, boolean verify) throws Exception {
    	generateAllCertificate(input, null, cleanup, verify);
    }
    
    /**
     * The list resolved here feeds cleanup, generation and verification alike, so all three cover
     * the same clients. The server goes first because createTrustStores imports the server's
     * exported certificate into each client truststore.
     */
    public void generateAllCertificate(CertificaterInput input, List<CertificateParam> inClients, boolean cleanup, boolean verify) throws Exception {
    	List<CertificateParam> clients = ObjectHelper.useOrDefault(inClients, input::getClients);
    	ObjectHelper.runIf(cleanup, () -> {
    		cleanupGeneratedFiles(input, clients);
    		output.onCertificateOutput(separator);
    	});
    	generateServerCertificate(input);
    	output.onCertificateOutput(separator);
    	if (clients != null) {
    		// Each client is passed explicitly, so all of them are processed rather than only the
    		// first.
    		for (CertificateParam client : clients) {
    			generateClientCertificate(input, client);
    			createTrustStores(input, client);
    			output.onCertificateOutput(separator);
    		}
    	}
    	ObjectHelper.callIf(verify, () -> {
    		verifyGeneratedFiles(input, clients);
    		output.onCertificateOutput(separator);
    		return null;
    	});
    }
    
    /**
     * The array goes to ProcessBuilder without a shell, so a value with spaces, such as the DN,
     * stays one argument. stderr is merged into stdout so that a single stream carries every
     * keytool message.
     */
    private void executeCommand(String description, String[] command) throws Exception {
    	output.onCertificateOutput(description);
        ProcessBuilder pb = new ProcessBuilder(command);
        pb.redirectErrorStream(true);
        Process process = pb.start();
        try (
        	BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        ) {
        	String line;
            // Reading to end of stream before waitFor keeps the child from stalling on a full
            // output pipe; each line is echoed with an indent.
            while ((line = reader.readLine()) != null) {
            	output.onCertificateOutput("    " + line);
            }
        }
        int exitCode = process.waitFor();
        // A non-zero exit throws with the step name, which stops the calling sequence before any
        // later step runs.
        if (exitCode != 0) {
            throw new RuntimeException(description + " failed exit code: " + exitCode);
        }
        output.onCertificateOutput("  ✓ " + description + " completed");
    }
    
    /**
     * Keystore paths are outputDirectory plus File.separator plus the name, for example
     * server.jks. keysize, validity and dname are dereferenced directly, so they must be non-null,
     * which prepareParam ensures.
     */
    private String[] createKeyPairCommand(CertificaterInput input, CertificateParam param) {
    	String[] command = {
    			input.getKeytoolFile(),
    			"-genkeypair", 
    			Strings.ARG_ALIAS, 		param.getAlias(),
    			"-keyalg", 				param.getKeyalg(),
    			"-keysize", 			param.getKeysize().toString(),
    			"-validity", 			param.getValidity().toString(),
    			Strings.ARG_KEYSTORE, 	input.getOutputDirectory() + File.separator + param.getKeystore(),
    			Strings.ARG_STOREPASS, 	param.getStorepass(),
    			"-keypass", 			param.getKeypass(),
    			"-dname", 				param.getDname().toDNString()
    	};
    	// -ext is added only for a non-empty value, by copying the array into a list and back.
    	// SAN=dns:localhost, for instance, appends the arguments -ext and SAN=dns:localhost.
    	if (param.getExt() != null && !param.getExt().isEmpty()) {	
    		List<String> list = new ArrayList<>(Arrays.asList(command));
    		list.add("-ext");
    		list.add(param.getExt());
    		command = list.toArray(new String[]{});
	    }
    	return command;
    }
    
    /**
     * Writes the certificate for the party's alias to its file name in the output directory;
     * createTrustStores later imports that file.
     */
    private String[] createExportCertCommand(CertificaterInput input, CertificateParam param) {
    	String[] command = {
    			input.getKeytoolFile(),
    			"-exportcert",
    			Strings.ARG_ALIAS, 		param.getAlias(),
    			Strings.ARG_KEYSTORE, 	input.getOutputDirectory() + File.separator + param.getKeystore(),
    			Strings.ARG_STOREPASS, 	param.getStorepass(),
    			Strings.ARG_FILE,		input.getOutputDirectory() + File.separator + param.getFile()
    	};
    	return command;
    }
    
    /**
     * Loads the server keystore, the client keystore and the client truststore as JKS, each with
     * its own password; a wrong password or an unreadable file throws from load. A missing alias
     * only omits its success line, so this step reports presence without enforcing it.
     */
    private void verifyKeyStoreContent(CertificaterInput input, CertificateParam client) throws Exception {
    	output.onCertificateOutput("  Verify keystore contents:");
    	
        // Verifikasi server keystore
    	KeyStore serverKS = KeyStore.getInstance("JKS");
        try (FileInputStream serverFis = new FileInputStream(new File(input.getOutputDirectory(), input.getServer().getKeystore()))) {
        	serverKS.load(serverFis, input.getServer().getStorepass().toCharArray());
        }
        if (serverKS.containsAlias(input.getServer().getAlias())) {
            Certificate cert = serverKS.getCertificate(input.getServer().getAlias());
            output.onCertificateOutput("    ✓ Server keystore contains alias '" + input.getServer().getAlias() + "'");
            output.onCertificateOutput("      Type: " + cert.getType());
        }
		
        // Verifikasi client keystore
        KeyStore clientKS = KeyStore.getInstance("JKS");
        try (FileInputStream clientFis = new FileInputStream(new File(input.getOutputDirectory(), client.getKeystore()))) {
            clientKS.load(clientFis, client.getStorepass().toCharArray());
        }
        if (clientKS.containsAlias(client.getAlias())) {
            Certificate cert = clientKS.getCertificate(client.getAlias());
            output.onCertificateOutput("    ✓ Client keystore contains alias '" + client.getAlias() + "'");
            output.onCertificateOutput("      Type: " + cert.getType());
        }
        
        // Verifikasi client truststore
        KeyStore trustKS = KeyStore.getInstance("JKS");
        try (FileInputStream trustFis = new FileInputStream(new File(input.getOutputDirectory(), client.getTruststore()))) {
            trustKS.load(trustFis, input.getTrustStorePass().toCharArray());
        }
        if (trustKS.containsAlias(input.getServer().getAlias())) {
            output.onCertificateOutput("    ✓ Client '" + client.getAlias() + "' truststore contains trusted server certificate");
        }
    }
    
}
