/*
 * Contract for writers that turn captured Work items into output files, with steps to initialize,
 * write, finish, stop and name output.
 */
package de.lanlenix.firecapture.capture;

public interface IDataConverter 
{
	void writeData(Work work) throws Throwable;

	boolean isSingleFile();

	void init(Capture capture) throws Throwable;

	void finish() throws Throwable;

	String computeFilename(int count);

	String getFilename();

	CaptureInfo getInfo();

	void stop();

	void setWorker(Worker worker);

}
