/*
 * Names four kinds of report data, with no values or behavior attached.
 */
package app.data;

public enum ReportDataKind {
    kSceneData,
    kInTimeData,
    kSceneDataCos,
    kBinDataCos,
}
