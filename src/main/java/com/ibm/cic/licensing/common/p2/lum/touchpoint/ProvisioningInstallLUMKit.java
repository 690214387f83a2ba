/*
 * Implements a p2 provisioning action that installs a LUM license file shipped in an artifact into
 * a nodelock file. execute finds the license file in the artifact directory by a case-insensitive
 * suffix match on the lumLicFile parameter. It then resolves the nodelock file from an optional p2
 * home property in the configuration, creates that file if absent, and calls enroll when the file
 * is writable. enroll inserts regular licenses directly; for try-and-buy licenses it either reuses
 * a trial line recorded in a ".per" properties file beside the nodelock file, or enrolls through
 * the LUM client into a timestamped stage file and then copies and records the resulting line.
 */
package com.ibm.cic.licensing.common.p2.lum.touchpoint;

import com.ibm.LUMClient.LicenseTransaction;
import com.ibm.LUMClient.LumClient;
import com.ibm.cic.licensing.common.util.LicUserUtils;
import com.ibm.cic.licensing.lum.enroll.LicData;
import com.ibm.cic.licensing.lum.enroll.LicReader;
import com.ibm.cic.licensing.lum.enroll.LicWriter;
import com.ibm.cic.licensing.lum.enroll.NodelockData;
import com.ibm.cic.licensing.lum.enroll.NodelockReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.provisional.frameworkadmin.Manipulator;
import org.eclipse.equinox.p2.engine.spi.ProvisioningAction;

public class ProvisioningInstallLUMKit extends ProvisioningAction {


	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.equinox.p2.engine.spi.ProvisioningAction#execute(java.util.Map)
	 */
	public IStatus execute(Map<String, Object> parameters) {
		// Replaced by an error status only when the license-file parameter is absent or null; once
		// past those checks, every problem is only logged and OK is returned.
		IStatus retstatus = Status.OK_STATUS;
		Logger.debug("Installing LUM License..");
		if (!parameters.containsKey(Utils.PARAM_LUM_LIC_FILE)) {
			retstatus = new Status(IStatus.ERROR, Utils.PLUGIN_ID, //$NON-NLS-1$
					Messages.bind(Messages.no_LumLicFile_param_found, Utils.PARAM_LUM_LIC_FILE));
			return retstatus;
		}
		Object lumlicFileName = parameters.get(Utils.PARAM_LUM_LIC_FILE);
		if (lumlicFileName == null) {
			retstatus = new Status(IStatus.ERROR, Utils.PLUGIN_ID, //$NON-NLS-1$
					Messages.bind(Messages.no_LumLicFile_param_found, Utils.PARAM_LUM_LIC_FILE));
			return retstatus;
		}
		String lumLicFilePathStr = lumlicFileName.toString();
		// The license file is searched for only among the direct children of this directory.
		Object artLoc = parameters.get("artifact.location"); //$NON-NLS-1$
		Logger.debug("Artifacts location :"+artLoc.toString()); //$NON-NLS-1$
		File lumLicFilePath = null;
		File fptr = new File(artLoc.toString());
		if (fptr.isDirectory()) {
			Logger.debug("Artifact location exists."); //$NON-NLS-1$
			File[] files = fptr.listFiles();
			for (File iFile : files) {				
					// Suffix match after lowercasing and trimming both sides: a parameter of
					// "License.DAT" matches "/art/dir/license.dat". The first match in listFiles
					// order wins; if nothing matches, lumLicFilePath stays null.
					if (iFile.getAbsolutePath().toLowerCase().trim().endsWith(lumLicFilePathStr.toLowerCase().trim())) {
						Logger.debug("Found license dat file :"+iFile.getAbsolutePath()+" \n\t Exists="+iFile.exists()); //$NON-NLS-1$ //$NON-NLS-2$
						lumLicFilePath = iFile;
						break;
					}
			}			
		}
		else{
			Logger.error("Artifact location does not exist"); //$NON-NLS-1$
		}
		String existingP2HomeDir= null;
		// The manipulator's configuration properties may carry a p2 home directory; when the
		// property is absent, existingP2HomeDir stays null and that null is what LicUserUtils
		// receives.
		Manipulator manipulator = (Manipulator) parameters.get("manipulator"); //$NON-NLS-1$
		Properties configProperties = manipulator.getConfigData().getProperties();
		if(configProperties.containsKey(Utils.LIC_P2HOME_PROP_NAME)){
			existingP2HomeDir = configProperties.getProperty(Utils.LIC_P2HOME_PROP_NAME);		
			Logger.debug("Found "+ Utils.LIC_P2HOME_PROP_NAME + "="+existingP2HomeDir); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		IPath nodelockedP2Path = LicUserUtils.getRuntimeLumNodeLockFile(existingP2HomeDir);
		Logger.debug("NodeLocked File="+nodelockedP2Path);
		File nodelockedP2File = nodelockedP2Path.toFile();	
		
		try {
			// On a first install, the parent directories and an empty nodelock file are created,
			// so the writability check below can pass.
			if(!nodelockedP2File.exists()){
				Logger.debug("Nodelocked file does not exists"); //$NON-NLS-1$
				File parentDir = nodelockedP2File.getParentFile();
				if(parentDir!=null){
					Logger.debug("Created parent dirs Nodelocked file"); //$NON-NLS-1$
					parentDir.mkdirs();
				}				
				nodelockedP2File.createNewFile();
				Logger.debug("Nodelocked file created"); //$NON-NLS-1$
			}
			// If the file is not writable, only a warning is logged and no enrollment is
			// attempted.
			if(nodelockedP2File.canWrite()){
				enroll(lumLicFilePath.getAbsolutePath(),nodelockedP2File.getAbsolutePath());
			}
			else{
				Logger.log(IStatus.WARNING,"No permission to write into Nodelocked file. LUM license will not be installed.\n\tLUM File :"+lumLicFilePath.getAbsolutePath()+"\n\t NodeLockedFile :"+nodelockedP2File.getAbsolutePath());
			}			
		} catch (Exception e) {
			Logger.log(IStatus.ERROR, "Error while enrolling LUM license." , e);
		}
		
		return retstatus;
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.equinox.p2.engine.spi.ProvisioningAction#undo(java.util.Map)
	 */
	public IStatus undo(Map<String, Object> parameters) {
		return null;
	}


	/**
	 * Check if the trialline is a valid nodelock line for the given license
	 * file.
	 * 
	 * @param trialline
	 * @param licdata
	 * @return
	 */
	private static boolean isValidNodeLockLine(String trialline, LicData licdata) {
		// A recorded line counts as valid for this license only if it is non-empty and begins with
		// the license's vendor ID.
		if (trialline == null || trialline.length() <= 0) {
			return false;
		}
		return trialline.startsWith(licdata.getVendorID());
	}

	/**
	 * Copy the trial line data to the nodelock file given as input
	 * 
	 * @param trialLine
	 * @param licdata
	 * @param nodelockFilePath
	 */
	private static void doCopyTrialLineToNodelockFile(String trialLine, LicData licdata, String nodelockFilePath) {
		// Appends two lines in order, the license's comment line and then the nodelock line, to
		// the end of the nodelock file.
		LicWriter.append(nodelockFilePath, licdata.toCommentLine());
		LicWriter.append(nodelockFilePath, trialLine);
	}

	/**
	 * Check if the TrialLicense is already installed for productID_Version and
	 * if yes return the trial line
	 * 
	 * @param productID
	 * @param productVersion
	 * @return
	 */
	private static String getAlreadyInstalledTrailLine(String productID, String productVersion, String nodelockFilePath) {
		// Looks up the key "productID_productVersion" (for example "1234_1.0") in the ".per"
		// properties file in the nodelock file's directory. Returns null when the path is null,
		// the file has no parent, ".per" does not exist, the key is missing, or reading fails.
		Logger.debug("Checking is already installed ...." + productID + "_" + productVersion); //$NON-NLS-1$ //$NON-NLS-2$
		if (nodelockFilePath == null) {
			Logger.error("NodelockFilePath is null"); //$NON-NLS-1$
			return null;
		}
		File parentDir = new File(nodelockFilePath).getParentFile();
		if (parentDir != null) {
			File perFile = new File(parentDir, ".per"); //$NON-NLS-1$
			if (!perFile.exists()) {
				return null;
			}
			Properties props = new Properties();
			try {
				props.load(new FileReader(perFile));
				String trialLine = (String) props.get(productID + "_" + productVersion); //$NON-NLS-1$
				if (trialLine == null) {
					Logger.debug("Not already installed."); //$NON-NLS-1$
					return null;
				}
				Logger.debug("Already installed...." + trialLine); //$NON-NLS-1$
				return trialLine;
			} catch (IOException e) {
				Logger.error(e);
			}

		} else {
			Logger.error("Parent dir does not exist for :" + nodelockFilePath); //$NON-NLS-1$
		}
		return null;
	}

	/**
	 * Set the installed trial line for the product+version.
	 * 
	 * @param productID
	 * @param productVersion
	 * @param nodelockFilePath
	 * @param trialLine
	 */
	private static void setAlreadyInstalledTrialLine(String productID, String productVersion, String nodelockFilePath,
			String trialLine) {
		Logger.debug("Storing trial license info for :" + productID + "_" + productVersion + "\n" + trialLine); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		File perFile = null;
		File parentDir = new File(nodelockFilePath).getParentFile();
		if (parentDir != null) {
			try {
				perFile = new File(parentDir, ".per"); //$NON-NLS-1$
				// Creating an empty ".per" on the first record lets the load below succeed.
				if (!perFile.exists()) {
					perFile.createNewFile();
				}
				Properties props = new Properties();
				// Existing entries are loaded first so the rewrite keeps them; a key that is
				// already present is replaced by the new trial line.
				FileReader perFileReader = new FileReader(perFile);
				props.load(perFileReader);
				perFileReader.close();
				props.setProperty(productID + "_" + productVersion, trialLine); //$NON-NLS-1$
				// Opening the stream truncates ".per", and store then writes back the whole
				// property set under a header comment.
				FileOutputStream perFileOut = new FileOutputStream(perFile);
				props.store(perFileOut, "Adding new property: "+productID + "_" + productVersion); //$NON-NLS-1$ //$NON-NLS-2$
				perFileOut.close();
			} catch (IOException e) {
				Logger.error(e);
			}
		} else {
			Logger.error("Parent dir does not exist for " + nodelockFilePath); //$NON-NLS-1$
		}
		return;
	}


	/**
	 * Returns Utils.ENROLL_SUCCESS (0) or Utils.ENROLL_FAILED (-1). Regular licenses take the
	 * first branch; try-and-buy licenses reuse a recorded line or go through the LUM client and
	 * stage file.
	 */
	public static int enroll(String inputLUMFileStr, String nodelockFileStr) {

		Logger.debug("Enrolling license,\n\tinputLUM File   :" + inputLUMFileStr + "\n\tnodeLocked File :" + nodelockFileStr); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		LicData licdata = LicReader.getLicData(inputLUMFileStr);
		String productID = licdata.getProductId();
		String productVersion = licdata.getProductVersion();
		boolean isTryBuy = licdata.isTryAndBuy();

		// A regular license is written into the nodelock file by LicWriter.topInsert, and nothing
		// is recorded in ".per".
		if (!isTryBuy) {
			// regular license enroll to true nodelock file
			Logger.debug("Not a tryBuy license"); //$NON-NLS-1$
			LicWriter.topInsert(nodelockFileStr, licdata);
			Logger.debug("Enrolled successfully."); //$NON-NLS-1$
			return Utils.ENROLL_SUCCESS;
		}
		Logger.debug("Its a tryBuy license"); //$NON-NLS-1$
		// its a try buy license
		// check if already installed trialLine exist or not
		String trialline = getAlreadyInstalledTrailLine(productID, productVersion, nodelockFileStr);
		// A recorded line is reused only when it passes the vendor-ID prefix check; otherwise a
		// fresh trial enrollment follows.
		if (trialline != null) {
			if (isValidNodeLockLine(trialline, licdata)) {
				// then copy this line and return
				doCopyTrialLineToNodelockFile(trialline, licdata, nodelockFileStr);
				return Utils.ENROLL_SUCCESS;
			}
		}

		// The current time in milliseconds is appended to the nodelock path, giving a path such as
		// "nodelock_<millis>", so each run gets its own stage file.
		long sessssion = Calendar.getInstance().getTimeInMillis();
		File nodelockStageFile = new File(nodelockFileStr + "_" + sessssion); //$NON-NLS-1$
		String nodelockStageFileStr = nodelockStageFile.getAbsolutePath();
		Logger.debug("Install license into stage file " + nodelockStageFileStr); //$NON-NLS-1$
		String vendorID = licdata.getVendorID();
		int option = 1;
		// Integer.parseInt throws NumberFormatException for a non-numeric product ID, and that
		// exception propagates out of enroll.
		int lumProductID = Integer.parseInt(productID);
		// enroll the trial license into stage nodelock file.
		long status = 0l;
		LumClient client = LumClient.getLumClient();
		// Passes the stage file path to the client for this vendor, so the trial enrollment is
		// written to the stage file and not the real nodelock file. A non-zero status is an error
		// code, which client.getErrMsg turns into text.
		status = client.setOption(vendorID, option, nodelockStageFileStr);
		// Every failure path from here on deletes the stage file before returning ENROLL_FAILED.
		if (status != 0l) {
			Logger.error("LUM Error while setting client option. " + client.getErrMsg(status)); //$NON-NLS-1$
			Utils.removeFile(nodelockStageFileStr);
			return Utils.ENROLL_FAILED;
		}
		Logger.debug("LUM Client option set successful."); //$NON-NLS-1$
		LicenseTransaction Lic = client.initSession(vendorID);

		status = Lic.getServerStatus();
		if (status != 0l) {
			Logger.error("LUM Error while initializing License Use Management. " + client.getErrMsg(status)); //$NON-NLS-1$
			Utils.removeFile(nodelockStageFileStr);
			return Utils.ENROLL_FAILED;
		}
		Logger.debug("LUM Client initialization successful."); //$NON-NLS-1$
		try {
			Calendar rightNow = Calendar.getInstance();
			// The start date is given in whole seconds: 5,000,123 ms divided by 1000 gives 5000 s,
			// and the remainder is dropped.
			long startDate = rightNow.getTime().getTime() / 1000;
			// The comment line goes into the stage file before addTryBuy writes the trial line
			// there.
			LicWriter.append(nodelockStageFileStr, licdata.toCommentLine());
			client.setUseOpenTargetTryAndBuy(true);
			status = client.addTryBuy(lumProductID, productVersion, inputLUMFileStr, startDate);
			Logger.debug("LUM trial license enrolled successfully into stage file."); //$NON-NLS-1$
		} catch (Exception ex) {
			Logger.error(ex);
			Utils.removeFile(nodelockStageFileStr);
			return Utils.ENROLL_FAILED;
		}
		if (status != 0l) {
			Logger.error("Error while installing the tryAndBuy license. " + client.getErrMsg(status)); //$NON-NLS-1$
			Utils.removeFile(nodelockStageFileStr);
			return Utils.ENROLL_FAILED;
		}

		// after successful installation in nodelock stage file append the
		// nodelock line present in stage file into
		// the true nodelock file.
		// you should always get single entry in the nodelock stage file.
		NodelockData nldata = NodelockReader.getNodelockData(nodelockStageFileStr);
		// Only the first content entry is read and cast to NodelockEntry; the stage file is
		// expected to hold a single entry.
		NodelockData.NodelockEntry nlentry = (NodelockData.NodelockEntry) nldata.getContent().get(0);
		String lineToRecord = nlentry.getNodelockline();
		// create a record of trial license used
		doCopyTrialLineToNodelockFile(lineToRecord, licdata, nodelockFileStr);
		Logger.debug("Enrollment of trail license successful."); //$NON-NLS-1$
		// store the above record into permanent file
		setAlreadyInstalledTrialLine(productID, productVersion, nodelockFileStr, lineToRecord);
		// remove the stage file
		Utils.removeFile(nodelockStageFileStr);
		return Utils.ENROLL_SUCCESS;
	}

}
