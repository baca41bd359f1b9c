package unnamed;

/**
 * Default body parts of a job, read from the seat table of the role screen. The upper and lower
 * parts are the same for both sexes, so the first row of the job is used.
 */
public final class Job {

	// seat table column 5, the part that goes to part slot 1
	public static byte defaultUpperPart(byte job) {
		return (byte) partOf(job, 5);
	}

	// seat table column 4, the part that goes to part slot 2
	public static byte defaultLowerPart(byte job) {
		return (byte) partOf(job, 4);
	}

	// 0 when no row has this job
	private static int partOf(byte job, int column) {
		for (int i = 0; i < CreateRoleScreen.seatTable.length; ++i) {
			if (CreateRoleScreen.seatTable[i][0] == job) {
				return CreateRoleScreen.seatTable[i][column];
			}
		}
		return 0;
	}
}
