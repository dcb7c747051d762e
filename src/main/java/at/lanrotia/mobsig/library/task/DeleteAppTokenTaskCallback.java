/*
 * Receives the ResultCode value that DeleteAppTokenTask mapped from the server Status.
 */
package at.lanrotia.mobsig.library.task;

public interface DeleteAppTokenTaskCallback
{
	void deleteSuccessful(int status);
}
