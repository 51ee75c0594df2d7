/*
 * Runs a desktop card-reader tray client. main picks OS-specific config and log paths, loads the
 * properties file into static fields, and binds a local port so that a second launch exits. It
 * then reads a hardware identifier and sends a HELO to the gateway. Public keys are exchanged
 * before the Swing UI takes over. Each JSON exchange goes through sendRequest, and
 * handleServerError turns an error code into an update, a reset, a new key request or an exit.
 * readConfig must run first, because later steps read the port, machine identifier and pod serial
 * number it stores.
 */
package com.lormeza.cisa.card;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Scanner;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.xml.bind.DatatypeConverter;

import lombok.Cleanup;
import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONObject;

import app.constants.AppConfig;
import app.crypto.KeyManager;
import app.reader.AppLogger;
import app.reader.AppSession;
import app.reader.CodeEntryDialog;
import app.reader.HexUtil;
import resources.BundleLoader;

public class Start {

	/**
	 * Built by readConfig from the config properties. resetConfigFile clears its serial number,
	 * and showConnectedTray reads its serial number and device name for the menu labels.
	 */
	public static AppSession appSession;
	static boolean started = false;
	static int retryCount, attemptCount;
	/**
	 * podSerialNumber comes from the SerialNumber property, is replaced by PODSN on activation and
	 * set to null on a device reset. sendRequest sends a null value as an empty PODSN.
	 */
	static String podSerialNumber, language, cloudUri;
	/**
	 * Stays bound for the whole run, so a later launch that tries the same port gets an
	 * IOException in main and exits.
	 */
	static ServerSocket singleInstanceSocket;
	static int singleInstancePort;
	/**
	 * Shared by both tray views. showConnectedTray clears and refills it in a fixed order, and the
	 * label setters below address its items by that position.
	 */
	static final PopupMenu trayMenu = new PopupMenu();

	static String relativeConfigPath = "../../../../config.properties";
	static String configPath;
	static final String CONFIG_FILE_NAME = "config.properties";
	/**
	 * On macOS absolute paths inside the application bundle are used. Elsewhere the bare file
	 * names resolve against the working directory.
	 */
	static final String MAC_CONFIG_PATH = "/Applications/ReaderApp.app/Contents/app/config.properties";
	
	static final String UPDATER_JAR_NAME = "updater.jar";
	static final String MAC_UPDATER_PATH = "/Applications/ReaderApp.app/Contents/app/updater.jar";
	
	static final String LOG_FILE_NAME = "reader-app.log";
	static final String MAC_LOG_PATH = "/Applications/ReaderApp.app/Contents/app/reader-app.log";
	
	public static final String VERSION_MAJOR = "2";
	public static final String VERSION_MINOR = "6";
	/**
	 * The patch part carries its own leading dot, so the full version is major + "." + minor +
	 * patch. Only major.minor is sent as SWVER and stored as Version.
	 */
	public static final String VERSION_PATCH = ".1";

	//MAC OS SETTING
	public static boolean isMac;
	
	/**
	 * Selects which hardware identifier loadMachineSerial reads: "BIOS", "UUID" or "DISKDRIVE".
	 * readConfig fills in a per-OS default when the property is empty.
	 */
	static String machineId = ""; //MachineID
	
	private static final String MACHINE_ID_BIOS = "BIOS";
	private static final String MACHINE_ID_UUID = "UUID";
	
	/**
	 * Filled by loadMachineSerial. It is sent as SYSVER on every request and appended to the ACTIV
	 * pod info.
	 */
	public static String systemSerial ="";
	public static String passwordPrefix = "CRA";
	static String deviceName = "";
	static boolean verified;
	static boolean checked;
	static PublicKey gwPublicKey, craPublicKey;


	/**
	 * Prepended to the code the user types. The combined string is sent as PODSN in the activation
	 * HELO and ACTIV requests.
	 */
	final static String ACTIVATION_PREFIX = "SNFORACT";
	
	/**
	 * Values of ERRCODE in a response whose CMD is "ERR". handleServerError dispatches on them.
	 */
	final static int ERR_CODE_UPDATE = 11;
	final static int ERR_CODE_POD_SN = 2;
	final static int ERR_CODE_SN_INVALID = 10;
	final static int ERR_CODE_DEVICE_RESET = 12;
	final static int ERR_CODE_INVALID_CRA_KEY = 15;
	final static int ERR_CODE_INVALID_GW_KEY = 16;

	/**
	 * Results returned by promptVerification.
	 */
	final static int INSTALL_FAILED = 0;
	final static int INSTALL_SKIPPED = 1;
	final static int INSTALL_SUCCESS = 2;

	/**
	 * Default base URL. readConfig replaces it with the cloud URI property when that key is
	 * present.
	 */
	static String gatewayUrl = "https://gateway.example/flex";

	final static String GATEWAY_SCRIPT_PATH = "/Extensions/epod/dwja.php";

	public static ResourceBundle bundle;

	/**
	 * setTrayIcon changes the first icon registered in this tray.
	 */
	static final SystemTray systemTray = SystemTray.getSystemTray();

	@SneakyThrows
	public static void main(String[] args) {
				
		// Registers the Bouncy Castle provider process-wide before any key handling or hashing
		// runs.
		Security.addProvider(new BouncyCastleProvider());
		
		isMac = isMacOs();
		if(isMac)
		{
			//MAC OS
			configPath =MAC_CONFIG_PATH;
			AppLogger.initLogger(MAC_LOG_PATH);

			//MAC OS SETTING
			System.setProperty("sun.security.smartcardio.library", "/System/Library/Frameworks/PCSC.framework/Versions/Current/PCSC"); 
		}
		else
		{
			//WIN OS
			configPath =CONFIG_FILE_NAME;
			AppLogger.initLogger(LOG_FILE_NAME);
		}
		
		AppLogger.logInfo("Start Application v "+VERSION_MAJOR+"."+VERSION_MINOR+VERSION_PATCH);
		// Loaded before readConfig because readConfig's error dialogs take their text from the
		// bundle.
		bundle = BundleLoader.load();
		// Sets singleInstancePort, machineId and podSerialNumber, which the next three steps
		// depend on.
		readConfig();
		
		//Only single instance allowed per single user
		singleInstanceSocket = null;
        try {
        	Thread.sleep(500);
            // Binding fails with an IOException when the port is already taken, for example by a
            // running instance, and the process exits with -1.
            singleInstanceSocket = new ServerSocket(singleInstancePort);
        } catch (IOException ex) {
            System.err.println("Application already running!");
            AppLogger.logError("Application already running!");
            System.exit(-1);
        }
		// Exits with a dialog when the identifier cannot be read or is empty.
		loadMachineSerial();
		try
		{
			// handleServerError may itself exit or start the updater. Any exception from the HELO
			// exchange ends startup here with a generic dialog.
			checkVersion();
		}
		catch (Exception e)
		{
			JOptionPane.getRootFrame().toFront();
            JOptionPane.getRootFrame().setAlwaysOnTop(true);
			JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), "An error occurred while performing Check Version", "Card Reader App", JOptionPane.ERROR_MESSAGE);
			System.exit(-1);
		}
		
		try {
			// Generate key pairs if not present
			if(!KeyManager.craKeyFilesExist())
			{
				AppLogger.logInfo("CRA Keys not found, generating CRA key pair");
				KeyManager.generateCraKeyPair();
				// SEND CRA public Key
				requestGatewayKey();
			}
			else if( !KeyManager.gwKeyFileExists())
			{
		    	AppLogger.logInfo("GW Public key is missing, requesting key");
				requestGatewayKey();					
			}
		} 
		catch (Exception e) {
			JOptionPane.getRootFrame().toFront();
            JOptionPane.getRootFrame().setAlwaysOnTop(true);
			JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), "An error occurred while exchanging public keys" + e.getMessage(), "Card Reader App", JOptionPane.ERROR_MESSAGE);
			System.exit(-1);
		} 

		AppLogger.logInfo("Start App Method");
		// Schedules the UI on the event dispatch thread, so main returns while that thread keeps
		// the app alive.
		startUi();
	}
	
    /**
     * Starts the updater jar in a separate JVM, then exits this process with status 0. If the
     * launch throws, it exits with -1 instead.
     */
    public static void launchUpdater() {
    	AppLogger.logInfo("Application needs to be updated");

    	System.out.println("Application needs to be updated");
    	String path =".\\jre\\bin\\java.exe" ;
    	String pathmac="/Applications/ReaderApp.app/Contents/runtime/Contents/Home/bin/java";
    	File f = null;
    	String command[] = null;
    	String jarPath = null;
    	if(isMac)
    	{
    		f=new File(pathmac);
    		jarPath = MAC_UPDATER_PATH;
    	}
    	else
    	{
    		f=new File(path);
    		jarPath = UPDATER_JAR_NAME;
    		
    	}
		// Prefers the runtime bundled with the app. Without it, the command relies on a java found
		// on the PATH.
		if (f.exists()) 
		{
			command = new String[] {(isMac ? pathmac : path), "-jar", jarPath};
			System.out.println("Run Updater from reader app self contained JRE");
		} 
		else 
		{
			command = new String[] {"java","-jar",jarPath};
			System.out.println("Run Updater from default JRE");
		}

		try 
		{
			Runtime.getRuntime().exec(command);
		} catch (Exception e)
		{
			e.printStackTrace();
			AppLogger.logInfo("Error To Launch Updater");
			System.out.println("Error To Launch Updater");
			System.exit(-1);
		}
		AppLogger.logInfo("Updater Launched");
		System.out.println("Updater Launched");

		System.exit(0);
    }
    
    /**
     * Fetches the updater from the gateway script path with "/type/upd" appended and overwrites
     * the local updater jar. An IOException propagates to refreshUpdater, which reports failure.
     */
    public static void downloadUpdater() throws IOException {
    	
    	AppLogger.logInfo("Downloading last version of Updater");
    	URL website = new URL(gatewayUrl+GATEWAY_SCRIPT_PATH+"/type/upd");

    	System.out.println(gatewayUrl+GATEWAY_SCRIPT_PATH+"/type/upd");
    	
    	String jarPath = null;
    	if(isMac)
    	{
    		jarPath=MAC_UPDATER_PATH;
    	}
    	else
    	{
    		jarPath=UPDATER_JAR_NAME;
    	}

		try (InputStream in = website.openConnection().getInputStream();
		        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(new File(jarPath)))) 
		{
			 // Copies in 32768-byte chunks until read returns -1 at end of stream.
			 final byte data[] = new byte[32768];
			 int count, total =0;
			 while ((count = in.read(data)) != -1)
			 {
				 total+=count;
				 out.write(data, 0, count);
			 }
		     out.flush();
		}
    }
    
	/**
	 * Sends HELO with the stored pod serial number. Passing true lets a device-reset answer clear
	 * the config and retry from here.
	 */
	public static void checkVersion()
	{
		AppLogger.logInfo("CheckVersion");
		JSONObject response = sendRequest("HELO", "", podSerialNumber, "");
		handleServerError(response, true);
	}
	
	/**
	 * Acts only when CMD is "ERR"; for any other command it returns without effect, and callers
	 * check the response themselves. For example, ERRCODE 11 refreshes the updater and launches it
	 * only if the download succeeded. If the download failed, control returns and startup
	 * continues.
	 */
	public static void handleServerError(JSONObject response, boolean deviceReset)
	{
		if(response.getString("CMD").equals("ERR"))
		{	
			if (response.getInt("ERRCODE") == ERR_CODE_UPDATE)
			{
				boolean updaterUpdated = refreshUpdater();
				if(updaterUpdated)
					launchUpdater();
			}
			else if (response.getInt("ERRCODE") == ERR_CODE_DEVICE_RESET )
			{
				// Only checkVersion passes true. A reset reported while requesting a key shows an
				// error and exits instead.
				if (deviceReset)
				{
					JOptionPane.getRootFrame().toFront();
		            JOptionPane.getRootFrame().setAlwaysOnTop(true);
					JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), bundle.getString("AppIDDeviceNameResetMessage"),"Card Reader App", JOptionPane.INFORMATION_MESSAGE);
					// The backup is taken before the reset, so the old SerialNumber and DeviceName
					// survive in the copy. Keys are backed up next, then HELO is retried with the
					// serial number now null.
					backupConfigFile();
					resetConfigFile();
					KeyManager.backupKeyFiles();
					checkVersion();
				}
				else
				{
					JOptionPane.getRootFrame().toFront();
		            JOptionPane.getRootFrame().setAlwaysOnTop(true);
					JOptionPane.showMessageDialog(JOptionPane.getRootFrame(),bundle.getString("UsbAgentError"));
					System.exit(-1);
				}
			}
			
			else if (response.getInt("ERRCODE") == ERR_CODE_POD_SN)
			{
				JOptionPane.getRootFrame().toFront();
	            JOptionPane.getRootFrame().setAlwaysOnTop(true);
				JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), bundle.getString("PodSNError"));
				System.exit(-1);
			}else if (response.getInt("ERRCODE") == ERR_CODE_SN_INVALID)
			{
				JOptionPane.getRootFrame().toFront();
				JOptionPane.getRootFrame().setAlwaysOnTop(true);
				JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), bundle.getString("PodSNInvalid"));
				System.exit(-1);
			}
			else if (response.getInt("ERRCODE") == ERR_CODE_INVALID_CRA_KEY)
			{
				JOptionPane.getRootFrame().toFront();
				JOptionPane.getRootFrame().setAlwaysOnTop(true);
				JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), bundle.getString("InvalidCRAPublicKey"));
				System.exit(-1);
			}
			else if (response.getInt("ERRCODE") == ERR_CODE_INVALID_GW_KEY)
			{
				// The gateway rejected the stored gateway key, so a fresh one is requested and
				// saved.
				AppLogger.logInfo("Invalid GW Public key, Send REQKEY");
				requestGatewayKey();
			}
		}
	}
	
	
	@SneakyThrows
	private static void resetConfigFile()
	{
		AppLogger.logInfo("Reset AppID and DeviceName of config file");
		File config = new File(configPath);
		
		if (config.exists()) 
		{
			Properties prop = new Properties();
			try (FileInputStream in = new FileInputStream(configPath)) 
			{
				prop.load(in);
				prop.remove("DeviceName");
				prop.remove("SerialNumber");
			}
			try (OutputStream out = new FileOutputStream(config)) 
			{
				prop.store(out, null);
			} 			
		}
		appSession.serialNumber = null;
		podSerialNumber = null;
		deviceName = "";
	}
	
	private static void backupConfigFile()
	{
		AppLogger.logInfo("Creating a back-up of config file");
		HexUtil.copyToBackup(configPath);
	}
	
	/**
	 * sendRequest attaches CRAPUBKEY for this command. Only an ACK answer has its GWPUBKEY saved;
	 * anything else is logged as an error.
	 */
	private static void requestGatewayKey()
	{
		JSONObject response = sendRequest("REQKEY", "", podSerialNumber, "");
		handleServerError(response, false);
		
		if(response.getString("CMD").equals("ACK"))
			KeyManager.saveGwPublicKey(response.getString("GWPUBKEY"));
		else
			AppLogger.logError("ACK not received with GWPUBKEY");
	}	
    /**
     * Deletes the current updater jar before downloading the new one. Returns true unless an
     * exception was thrown during the delete or download.
     */
    public static boolean refreshUpdater()
    {
    	File f=null;
    	if(isMac)
    	{
    		f=new File(MAC_UPDATER_PATH);
    	}
    	else
    	{
    		f=new File(UPDATER_JAR_NAME);
    	}
    	boolean updaterUpdated=true;
		try 
		{
			if (f.exists()) 
			{
				f.delete();
			} 
			downloadUpdater();
		} catch (Exception e) 
		{
			updaterUpdated=false;
			System.out.println("Error while downloading updater, aborting");
			AppLogger.logError("Error while downloading updater, aborting");
		}
		return updaterUpdated;
    }
    
    /**
     * On macOS only the hardware UUID is supported. On Windows the PowerShell version decides
     * between wmic, below 3, and Get-CimInstance, 3 or above. An unknown machineId or an empty
     * result ends the process with a dialog. An IOException is only printed, and the empty-serial
     * check then catches it.
     */
    public static void loadMachineSerial()
    {
    	int machineIdError = 0;
		String cmdBios = "wmic BIOS get SerialNumber";
		String cmdUUId="wmic csproduct get UUID";
		String cmdDisk="wmic DISKDRIVE get Index, MediaType, SerialNumber";
		
		String powershellCmdBios = "powershell.exe Get-CimInstance -ClassName Win32_BIOS | Select-Object -ExpandProperty SerialNumber";
		String powershellCmdUUId="powershell.exe Get-CimInstance -ClassName Win32_ComputerSystemProduct | Select-Object -ExpandProperty UUID";
		String powershellCmdDisk="powershell.exe Get-CimInstance -ClassName Win32_DiskDrive | Select-Object Index, MediaType, SerialNumber";
		try 
		{	
			if(isMac)
			{
				//MAC OS
				if(machineId.equals(MACHINE_ID_UUID))
					systemSerial = readMacHardwareUuid();
				else
					machineIdError = 1;
			}
			else
			{
				// Only evaluated on Windows, since the macOS branch above never reaches it.
				boolean useWmic = getPowershellMajorVersion() < 3;
				
				switch (machineId) {
				case "BIOS":
					// wmic prints a column header and then the value, so the second token is the
					// serial. PowerShell's ExpandProperty prints the bare value on the first line.
					systemSerial = useWmic ? readSecondToken(cmdBios) : readCommandLine(powershellCmdBios);
					break;
				case "UUID":
					systemSerial = useWmic ? readSecondToken(cmdUUId) : readCommandLine(powershellCmdUUId);
					break;
				case "DISKDRIVE":
					systemSerial = useWmic ? readDiskSerial(cmdDisk) : readDiskSerial(powershellCmdDisk);
		
					break;
				default:
					machineIdError = 1;
					break;
				}	
			}

		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}
		if (machineIdError != 0 || StringUtils.isEmpty(systemSerial))
		{
			JOptionPane.getRootFrame().toFront();
			JOptionPane.getRootFrame().setAlwaysOnTop(true);
			JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), machineIdError != 0 ? "Unsupported MachineID: " + machineId : machineId+" serial number is empty", "Card Reader App", JOptionPane.ERROR_MESSAGE);
			System.exit(-1);
		}
    }
    
	//Check Powershell Version
	@SneakyThrows
	public static int getPowershellMajorVersion()
    {
		String powershellCmdVersion = "powershell.exe $PSVersionTable.PSVersion.Major";
		Process p = Runtime.getRuntime().exec(powershellCmdVersion);
		StringBuilder result = new StringBuilder();
		try (BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream())))
        {
            String line = input.readLine();
            if (StringUtils.isNotBlank(line))
            	result.append(line.trim());
            else
            {
            	AppLogger.logInfo("Unable to get Powershell version");
            	System.exit(-1);
            }
        } 
        catch (IOException e)
        {
			AppLogger.logInfo("Exception occurred while fetching Powershell Version");
		}
		return Integer.parseInt(result.toString());
    }
	
    /**
     * Uses only the first line of the command's output, trimmed and capped at 40 characters.
     */
    private static String readCommandLine(String command) throws IOException
    {
        String line = "";

        Process process = Runtime.getRuntime().exec(command);
        
        try (BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream())))
        {
            line = input.readLine();
            line = line.trim();
        }
        
        // Caps the length: a 50-character value keeps its first 40 characters, a shorter one is
        // returned whole.
        return line.substring(0, Math.min(line.length(), 40));
    }
    
  
    /**
     * Scanner splits on whitespace, so the first token (the column header) is skipped and the next
     * is kept. For example, "SerialNumber  ABC123" yields "ABC123".
     */
    private static String readSecondToken(String command) throws IOException
    {
        String second = "";
        Process p = Runtime.getRuntime().exec(command);
        
	    try ( Scanner s = new Scanner(p.getInputStream()))
        {
        	 s.next();
             second = s.next();
        }

        return second.substring(0, Math.min(second.length(), 40));
    }

    @SneakyThrows
    protected static String readDiskSerial(String command)
    {
		Process p = Runtime.getRuntime().exec(command);

		String line;
		StringBuilder result = new StringBuilder();
		try (BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8)))
		{
			while ((line = input.readLine()) != null)
			{
				line = line.toUpperCase();
				result.append(line.trim()).append("\n");
			}
		}
		String searchFor = "FIXED HARD DISK MEDIA";

		String serialValue = "";

		if (StringUtils.isEmpty(result.toString()) || !result.toString().contains(searchFor))
		{
			AppLogger.logWithSeverity(AppLogger.SEVERITY_ERROR, "FIXED HARD DISK MEDIA not found.");
		}
		else
		{
			// Each line holds the drive index, the media type and the serial number;
			// the fixed disk with the lowest index is used

			String[] arrLines = result.toString().split("\\r?\\n");
			int driveIndex = Integer.MAX_VALUE;

			for (String line0 : arrLines)
			{
				//Get only FIXED HARD DISK MEDIA
				if (!line0.contains(searchFor))
				{
					continue;
				}
				//Get the driver index number before 'FIXED HARD DISK MEDIA'
				String driveIndex0 = line0.substring(0, line0.indexOf(searchFor));
				// Spaces are removed before parsing. Any other non-digit text before the media
				// type makes parseInt throw NumberFormatException.
				int currentIndex = Integer.parseInt(driveIndex0.replace(" ", ""));

				// The empty check also lets a later drive replace an earlier match whose serial
				// was blank, even if its index is higher.
				if ((StringUtils.isEmpty(serialValue)) || (currentIndex < driveIndex))
				{
					serialValue = line0.substring(line0.indexOf(searchFor) + searchFor.length()).replace(" ", "");
					driveIndex = currentIndex;
				}
			}
		}
		return serialValue.substring(0, Math.min(serialValue.length(), 40));
	}
    
    @SneakyThrows
    protected static String readMacHardwareUuid() {
		String searchFor = "HARDWARE UUID:";

		String result;
		try (InputStream commandLineOutput = Runtime.getRuntime().exec(new String[]{"/usr/sbin/system_profiler", "SPHardwareDataType"}).getInputStream()) {
			result = IOUtils.toString(commandLineOutput, StandardCharsets.UTF_8);
			result = result.toUpperCase().trim();
		}

		String serialValue = "";

		if (StringUtils.isEmpty(result) || !result.contains(searchFor)) {
			AppLogger.logWithSeverity(AppLogger.SEVERITY_ERROR, "HARDWARE UUID: not found.");
		} else {
			// The hardware overview contains a line "Hardware UUID: <value>"

			String[] arrLines = result.split("\\r*\\n");

			for (String line0 : arrLines) {
				//Get only HARDWARE UUID
				if (!line0.contains(searchFor)) {
					continue;
				}

				serialValue = line0.substring(line0.indexOf(searchFor) + searchFor.length()).replace(" ", "");
				break;
			}
		}
		return serialValue.substring(0, Math.min(serialValue.length(), 40));
    }
    
	@SneakyThrows
	public static int promptVerification() {
		AppLogger.logInfo("Making install");
		int result = INSTALL_SKIPPED;
		
		JOptionPane.getRootFrame().toFront();
        JOptionPane.getRootFrame().setAlwaysOnTop(true);

		String code = new CodeEntryDialog().getCode();
		
		code = ACTIVATION_PREFIX + code;
		
		// The sentinel code from the dialog returns INSTALL_FAILED without contacting the server.
		if(code.equals(ACTIVATION_PREFIX+"------"))
			return INSTALL_FAILED;
		
		else
		{
			AppLogger.logInfo("Send Helo");
			JSONObject output = sendRequest("HELO", "", code, "");
			if (output.getString("CMD").equals("ACTIV"))
			{			
				// The static fields are updated here, before ACTIV succeeds. They keep these
				// values even if the next answer is not ACK.
				podSerialNumber = output.getString("PODSN");
				deviceName= output.getString("DEVICENAME");
				String ids2p = output.getString("IDS2P");
				
				AppLogger.logInfo("Send ACTIV");
				if(isMac)
				{
					//MAC OS
					output = sendRequest("ACTIV", ids2p,code,"ACS ACR1281 1S Dual Reader(2)"+"||"+VERSION_MAJOR+"."+VERSION_MINOR+"|| "+"||"+systemSerial );
				}
				else
				{
					output = sendRequest("ACTIV", ids2p,code,"ACS ACR128U PICC Interface 0"+"||"+VERSION_MAJOR+"."+VERSION_MINOR+"|| "+"||"+systemSerial );
				}
				
				if (output.getString("CMD").equals("ACK"))
				{
					File config = new File(configPath);
					Properties prop = new Properties();
					if (config.exists()) 
					{
						try (FileInputStream in = new FileInputStream(configPath)) 
						{
							prop.load(in);
						}
						// Existing keys are loaded before the file is deleted and rewritten, so
						// only SerialNumber, DeviceName and Version change.
						config.delete();
					}
					prop.setProperty("SerialNumber", podSerialNumber);
					prop.setProperty("DeviceName", deviceName);
					prop.setProperty("Version", VERSION_MAJOR+"."+VERSION_MINOR);
					try (OutputStream out = new FileOutputStream(configPath)) 
					{
						prop.store(out, null);
						out.close();
						result = INSTALL_SUCCESS;
					} catch (Exception e) {
						System.out.println("ERR : " + e.getMessage());
					}	
					AppLogger.logInfo("Installed new configuration, Send REQKEY");
					// The key request runs even when writing the config failed and the result
					// stays INSTALL_SKIPPED.
					requestGatewayKey();
				}	
			}
		}
		AppLogger.logInfo("End Install");

		return result;
	}

	/**
	 * A missing file shows a dialog and exits. Otherwise the properties are loaded into the static
	 * fields and an AppSession. It rewrites Version when it is absent or differs, switches the
	 * gateway URL, defaults machineId per OS, and chooses the port. Any IOException during loading
	 * also exits.
	 */
	static void readConfig() {
		AppLogger.logInfo("Read Conf");
		if (!new File(configPath).exists())
		{
			JOptionPane.showMessageDialog(null, bundle.getString("EmptyConfigFile"), bundle.getString("lbAppName"), JOptionPane.ERROR_MESSAGE);
			AppLogger.logWithSeverity(AppLogger.SEVERITY_ERROR, "Config file not found");
			System.exit(-1);
		}
		Properties prop = new Properties();
		try (FileInputStream in = new FileInputStream(configPath)) 
		{
			prop.load(in);

			String clientID = prop.getProperty("ClientID");
			
			deviceName = prop.getProperty("DeviceName");
			podSerialNumber = prop.getProperty("SerialNumber");
			
			language = prop.getProperty("Language");
			cloudUri = prop.getProperty("AEROCloudURI");
			machineId = prop.getProperty("MachineID");
			
			String appVersion=VERSION_MAJOR+"."+VERSION_MINOR;
			boolean isVersionMissing = true;
			// For example, a stored Version of 2.5 with app version 2.6 is rewritten to 2.6. A
			// failed write only logs a warning.
			if (prop.containsKey("Version") && appVersion.equals(prop.getProperty("Version"))) 
			{
				isVersionMissing = false;
			}
			if (isVersionMissing)
			{
				prop.setProperty("Version", appVersion);
				try(OutputStream out = new FileOutputStream(configPath)) 
				{
					prop.store(out, null);
				}
				catch (Exception e)
				{
					AppLogger.logWithSeverity(AppLogger.SEVERITY_WARNING, "Unable to update config properties file with correct Version");
				}
				AppLogger.logInfo("App Version missing/incorrect, updated to " + appVersion);
			}
			
			if(cloudUri!= null) {
				Start.gatewayUrl = Start.cloudUri;
				AppLogger.logInfo("Using ENV : "+ Start.gatewayUrl);
			}			

			if(StringUtils.isEmpty(machineId))
			{
				if(isMac)
				{
					AppLogger.logInfo("MachineID missing in config file, defaulted to UUID");
					machineId=MACHINE_ID_UUID;
				}
				else
				{
					AppLogger.logInfo("MachineID missing in config file, defaulted to BIOS");
					machineId=MACHINE_ID_BIOS;
				}
			}
			
			//Tray App Port set to 1044
			singleInstancePort = 1044;
			if(prop.getProperty("SingleInstancePort") != null) {
				// A non-numeric port value throws NumberFormatException, which the IOException
				// handler below does not catch.
				singleInstancePort = Integer.parseInt(prop.getProperty("SingleInstancePort"));
				AppLogger.logInfo("Using Port : "+ singleInstancePort);
			}
			
			appSession = new AppSession(clientID, deviceName, podSerialNumber, language);
			Start.bundle = BundleLoader.load();
			
		} 
		catch (IOException ex) 
		{
			System.out.println("Attenzione, non e' presente il file di configurazione : " + ex);
			AppLogger.logWithSeverity(AppLogger.SEVERITY_ERROR, "Config file not found");
			JOptionPane.showMessageDialog(null, bundle.getString("CheckVersion")+"\r\n"+bundle.getString("PleaseRetry"), bundle.getString("lbAppName"), JOptionPane.ERROR_MESSAGE);
			System.exit(-1);
		}
	}
	
	/**
	 * Installs the Metal look and feel with bold fonts turned off, then queues ConnectionCheckTask
	 * on the event dispatch thread. If the look and feel cannot be set, the stack trace is printed
	 * and the default stays.
	 */
	public static void startUi() {
		try {
			
			String lnf = "javax.swing.plaf.metal.MetalLookAndFeel";
			UIManager.setLookAndFeel(lnf);
		} 
		catch (UnsupportedLookAndFeelException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		UIManager.put("swing.boldMetal", Boolean.FALSE);
		SwingUtilities.invokeLater(new ConnectionCheckTask());
	}
	
	private static boolean isMacOs()
	{
	  // Locale.ENGLISH keeps the lowercase conversion from depending on the user's locale, for
	  // example Turkish dotted and dotless i.
	  String os = System.getProperty("os.name").toLowerCase(Locale.ENGLISH);
	  return os.contains("mac");
	}
	
	/**
	 * Shows the error icon with a short menu: version, verification code and exit. Menu items are
	 * added only after the icon is in the tray, so either early return leaves the menu unfilled.
	 */
	static void showStartupTray() {
		if (!SystemTray.isSupported()) {
			System.out.println("SystemTray is not supported");
			AppLogger.logWithSeverity(AppLogger.SEVERITY_WARNING, "SystemTray is not supported");
			return;
		}

		final TrayIcon trayIcon = new TrayIcon(loadImage(("/tray-icon-err.png"), "tray icon err"));

		trayIcon.setToolTip(bundle.getString("lbAppName"));
		trayIcon.setPopupMenu(trayMenu);

		try {
			systemTray.add(trayIcon);
		} catch (AWTException e) {
			System.out.println("TrayIcon could not be added.");
			AppLogger.logWithSeverity(AppLogger.SEVERITY_WARNING, "TrayIcon could not be added");
			return;
		}

		MenuItem softwareVersion = new MenuItem(bundle.getString("MenuItemSoftwareVersion") + VERSION_MAJOR+"."+VERSION_MINOR+VERSION_PATCH);

		MenuItem verificationCode = new MenuItem(bundle.getString("MenuItemVerificationCode"));
		MenuItem exitItem = new MenuItem(bundle.getString("MenuItemExit"));
		trayMenu.add(softwareVersion);
		trayMenu.add(verificationCode);
		trayMenu.addSeparator();
		trayMenu.add(exitItem);
		verificationCode.addActionListener(new VerifyMenuListener(verificationCode, trayIcon));
		exitItem.addActionListener(new ExitListener());
	}

	
	/**
	 * Replaces the menu with the connected layout. Listeners are attached and monitoring starts
	 * only after the icon is in the tray; an unsupported tray or a failed add returns before
	 * either.
	 */
	static void showConnectedTray() {
		if (!SystemTray.isSupported()) {
			System.out.println("SystemTray is not supported");
			AppLogger.logWithSeverity(AppLogger.SEVERITY_WARNING, "SystemTray is not supported");
			return;
		}

		final TrayIcon trayIcon = new TrayIcon(loadImage(("/tray-icon.png"), "tray icon"));
		MenuItem disconnectItem = new MenuItem(bundle.getString("MenuItemDisconnect"));
		MenuItem statusLabel = new MenuItem(bundle.getString("MenuItemStatusN"));
		MenuItem lastConnLabel = new MenuItem(bundle.getString("MenuItemLastConn"));
		MenuItem systemInfoLabel = new MenuItem(bundle.getString("MenuItemSerial") + appSession.serialNumber);
		MenuItem deviceLabel = new MenuItem(bundle.getString("lbAppName") + ": " + appSession.deviceName);
		MenuItem supportItem = new MenuItem("support@helpdesk.example");
		MenuItem softwareVersion = new MenuItem(bundle.getString("MenuItemSoftwareVersion") + VERSION_MAJOR+"."+VERSION_MINOR+VERSION_PATCH);

		MenuItem verificationCode = new MenuItem(bundle.getString("MenuItemVerificationCode"));
		MenuItem exitItem = new MenuItem(bundle.getString("MenuItemExit"));
		// Clearing the menu removes the startup items, so the indexes noted below match what the
		// setters use.
		trayMenu.removeAll();
		trayMenu.add(deviceLabel); // 0
		trayMenu.add(softwareVersion); // 1
		trayMenu.add(systemInfoLabel); // 2
		trayMenu.addSeparator(); // 3
		trayMenu.add(statusLabel); // 4
		trayMenu.addSeparator(); // 5
		trayMenu.add(lastConnLabel); // 6
		trayMenu.addSeparator(); // 7
		trayMenu.add(verificationCode); // 8
		trayMenu.addSeparator(); // 9
		trayMenu.add(exitItem); // 10
		trayMenu.add(supportItem); // 11
		trayIcon.setPopupMenu(trayMenu);
		trayIcon.setToolTip(bundle.getString("lbAppName"));

		try {
			systemTray.add(trayIcon);
		} catch (AWTException e) {
			System.out.println("TrayIcon could not be added.");
			AppLogger.logWithSeverity(AppLogger.SEVERITY_WARNING, "TrayIcon could not be added");
			return;
		}
		CardReaderService cardService = CardReaderService.getInstance();
		verificationCode.addActionListener(new ReconfigureListener(cardService));

		cardService.startMonitoring();
		supportItem.addActionListener(new SupportMailListener());
		exitItem.addActionListener(new TrayExitListener(cardService, trayIcon));
	}

	/**
	 * Relies on the layout from showConnectedTray, where index 6 is the last-connection label. The
	 * label at 4 is status and the one at 2 is the serial.
	 */
	public static void setLastConnectionText(String conn) {
		trayMenu.getItem(6).setLabel(conn);
	}

	public static void setStatus(String status) {
		trayMenu.getItem(4).setLabel(status);
	}

	public static void updateSerial(String serial) {
		trayMenu.getItem(2).setLabel(bundle.getString("MenuItemSerial") + serial);
	}

	/**
	 * Expects at least one icon already registered. The path is resolved by loadImage relative to
	 * the classpath.
	 */
	public static void setTrayIcon(String named) {
		systemTray.getTrayIcons()[0].setImage(loadImage(named, bundle.getString("lbAppName")));
	}

	// Obtain the image URL
	public static Image loadImage(String path, String description) {

		// Class.getResource treats a leading "/" as the classpath root. A missing resource is
		// logged and null is returned.
		URL imageURL = Start.class.getResource(path);
		if (imageURL == null) {
			AppLogger.logWithSeverity(AppLogger.SEVERITY_ERROR, "Resource not found: " + path);
			System.err.println("Resource not found: " + path);
			return null;
		} else {
			return (new ImageIcon(imageURL, description)).getImage();
		}
	}

	@SneakyThrows
	public static JSONObject sendRequest(String cmd, String ids2p, String podsn, String pod_info) 
	{
		@Cleanup CloseableHttpClient httpclient = HttpClientBuilder.create().build();
    	String gateway = gatewayUrl+AppConfig.GATEWAY_PATH;
		String salt = HexUtil.generateNonce();
		SimpleDateFormat sdf = new SimpleDateFormat(AppConfig.DATE_FORMAT);
		Date now = Calendar.getInstance().getTime();
		String nowDate = sdf.format(now); 
		String POD_SN = (podsn != null) ? podsn : "";
		String strToHash = POD_SN + cmd +  nowDate + salt;
		
		MessageDigest digest = MessageDigest.getInstance(AppConfig.HASH_ALGORITHM);
		// getBytes without a charset uses the platform default encoding for the hashed text.
		digest.update(strToHash.getBytes());		
		String hash = DatatypeConverter.printHexBinary(digest.digest()).toLowerCase();
		
		JSONObject postParams = new JSONObject();
		postParams.put("CMD", cmd);
		postParams.put("PODSN",POD_SN);
		postParams.put("PODINFO", pod_info);
		postParams.put("STATE","BUTTON");
		postParams.put("IDS2P",ids2p);
		postParams.put("CARDTECH","");
		postParams.put("SILICONID","");
		postParams.put("HWVER","");
		postParams.put("SWVER",VERSION_MAJOR+"."+VERSION_MINOR);
		postParams.put("FWVER","");
		postParams.put("SYSVER",systemSerial);
		postParams.put("HASH",hash);
		postParams.put("DT",nowDate);
		// Only REQKEY carries the local public key, Base64-encoded.
		if (cmd.equals("REQKEY"))
			postParams.put("CRAPUBKEY",KeyManager.readCraPublicKeyBase64());

		System.out.println("Json ==> : "+postParams);
		AppLogger.logInfo("Json ==> : "+postParams);
        StringEntity entity = new StringEntity(postParams.toString());
        HttpPost httppost = new HttpPost(gateway);
        httppost.addHeader("content-type", "application/x-www-form-urlencoded");
        httppost.setEntity(entity);
        
        HttpResponse response = null;
		try 
		{
	        response = httpclient.execute(httppost);

		} catch (Exception ex) {
			JOptionPane.getRootFrame().toFront();
            JOptionPane.getRootFrame().setAlwaysOnTop(true);
			JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), "An error occurred while contacting the server", bundle.getString("lbAppName"), JOptionPane.ERROR_MESSAGE);
			throw new Exception("An error occurred while contacting the server");
		}
		String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
		AppLogger.logInfo("Response string : "+responseString);
        httpclient.close();
		// A response that is not a JSON object makes the constructor throw JSONException, which
		// reaches the caller.
		JSONObject output = new JSONObject(responseString);
		System.out.println("Json <== : "+output);
		AppLogger.logInfo("Json <== : "+output);
		
        return output;
	}
	

}
