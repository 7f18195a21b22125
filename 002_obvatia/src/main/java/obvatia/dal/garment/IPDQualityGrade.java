/*
 * Adds quality-grade lookups to the inherited persistence operations. Some return only a grade's
 * long ID, by code or for conversion, and others return loaded QualityGrade objects: the full list
 * and the high-priority choice.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.QualityGrade;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence contract for QualityGrade; the methods report database failures as ServerArchipelException.
 */
public interface IPDQualityGrade extends IPersistenceDelegate<QualityGrade> {

	/**
	 * Returns a raw ArrayList, so callers cast each element themselves.
	 */
	public ArrayList getAllGradesForRA() throws ServerArchipelException;

	/**
	 * Resolves a code to the grade's long ID, not to a loaded QualityGrade.
	 */
	public long getQualityGradeByCode(String qualityGradeCode) throws ServerArchipelException;

	/**
	 * The only input is whether the garment is new, so at most two distinct IDs come back.
	 */
	public long getQualityGradeForConversion(boolean newGarment) throws ServerArchipelException;

	public QualityGrade getQualityGradeForHighPriority(boolean gradeStateNew, boolean defectItem) throws ServerArchipelException;

	/**
	 * Same lookup as the two-flag overload plus an anyStateIfNone flag, so the caller picks the
	 * overload that matches the fallback it wants.
	 */
	public QualityGrade getQualityGradeForHighPriority(boolean gradeStateNew, boolean defectItem, boolean anyStateIfNone) throws ServerArchipelException;
}
