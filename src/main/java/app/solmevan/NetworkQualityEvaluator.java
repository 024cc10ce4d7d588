/*
 * Scores call network quality from a shared sample table. updateStatistics scans the 200 entries
 * of CMNetworkQulityMonitor.samples and stores average round-trip time, jitter and loss in the
 * instance fields. getQualityStatus maps those fields to a code from 1 to 5, or to 0 before any
 * update, so it must run after updateStatistics. showNetworkDialog turns a low code into a warning
 * dialog.
 */
package app.solmevan;

import android.content.Context;

import java.util.Arrays;

import app.dialog2.MessageDialog;

import app.util.CMTracer;

import ws.cysano.im.ui.call.network.qulity.CMNetworkQulityMonitor;

import app.resources.ResourceIds3;

public class NetworkQualityEvaluator {
	public static void showNetworkDialog(Context context, int qulity) {
		//show pop if network qulity is worse than three
		if (qulity <= 2) {
			MessageDialog messageDialog = new MessageDialog(context);
			messageDialog.setTitle(ResourceIds3.poorNetworkTitle);
			messageDialog.showMessage(ResourceIds3.poorNetworkMessage);
			messageDialog.setExtraButton(ResourceIds3.no, null);
			messageDialog.show();
		}
	}

	public enum QualityStatus {
		NetworkQuailtyStatus_Invalid(0),
		NetworkQuailtyStatus_1(1),
		NetworkQuailtyStatus_2(2),
		NetworkQuailtyStatus_3(3),
		NetworkQuailtyStatus_4(4),
		NetworkQuailtyStatus_5(5);

		public int code;

		QualityStatus(int code) {
			this.code = code;
		}

		//get all the status of call quality
		public static QualityStatus[] allStatuses() {
			// Holds the same members in the same order as values(), and builds a new array on each
			// call.
			return new QualityStatus[]{
					NetworkQuailtyStatus_Invalid,
					NetworkQuailtyStatus_1,
					NetworkQuailtyStatus_2,
					NetworkQuailtyStatus_3,
					NetworkQuailtyStatus_4,
					NetworkQuailtyStatus_5
			};
		}

	}

	/**
	 * -1 means not yet measured; RTT and jitter keep their old values when an update finds no
	 * usable samples.
	 */
	public int _averageRTT = -1;
	public int _averageJitter = -1;
	public float _packLossRate = -1;

	public static void sortSamples(int[] samples) {
		Arrays.sort(samples);
	}

	public void updateStatistics() {
		int[] jitterSamples = new int[200];
		int[] rttSamples = new int[200];
		// Index of the latest slot that had both ticks set; each new jitter value is measured
		// against it.
		int lastLiveStampIndex = -1;
		int validRTT = 0;
		int rttSum = 0;
		int jitterSamplesCount = 0;
		int validJitterSamples = 0;
		for (int i = 0; i < 200; i++) {
			if (CMNetworkQulityMonitor.samples[i] == null) {
				continue;
			}
			// Arrival spacing is compared with 40 ticks per slot: arrivals 1000 at index 3 and
			// 1090 at index 5 give 90 - 80 = 10.
			if (lastLiveStampIndex >= 0 && CMNetworkQulityMonitor.samples[i].startTick > 0 && CMNetworkQulityMonitor.samples[i].responseArrivalTick > 0 && CMNetworkQulityMonitor.samples[lastLiveStampIndex] != null) {
				int timeDiff = CMNetworkQulityMonitor.samples[i].responseArrivalTick - CMNetworkQulityMonitor.samples[lastLiveStampIndex].responseArrivalTick;
				int deltaJitter = timeDiff - 40 * (i - lastLiveStampIndex);
				jitterSamples[jitterSamplesCount] = Math.abs(deltaJitter);
				jitterSamplesCount++;
				validJitterSamples += jitterSamples[jitterSamplesCount - 1];
			}
			if (CMNetworkQulityMonitor.samples[i].startTick > 0 && CMNetworkQulityMonitor.samples[i].responseArrivalTick > 0) {
				validRTT++;
				rttSamples[i] = CMNetworkQulityMonitor.samples[i].responseArrivalTick - CMNetworkQulityMonitor.samples[i].startTick;
				rttSum += rttSamples[i];
				lastLiveStampIndex = i;
			}
		}
		if (validRTT > 0) {
			_averageRTT = rttSum / validRTT;
		}

		if (jitterSamplesCount > 0) {
			Arrays.sort(jitterSamples, 0, jitterSamplesCount);
			// The divisor is an eighth of the jitter count, so with 16 values the two smallest are
			// averaged; with fewer than 8 values the mean of all of them is used instead.
			int HalfOfValidJitterSamples = jitterSamplesCount / 8;
			if (HalfOfValidJitterSamples > 0) {
				int sum2 = 0;
				for (int i = 0; i < HalfOfValidJitterSamples; i++) {
					sum2 += jitterSamples[i];
				}
				_averageJitter = sum2 / HalfOfValidJitterSamples;
			} else {
				_averageJitter = validJitterSamples / jitterSamplesCount;
			}
		}
		// Every slot without both ticks counts as lost, null slots included: 190 usable out of 200
		// gives 0.05.
		_packLossRate = (float) (200 - validRTT) / 200;
		CMTracer.info("CountNetworkQuilty", "_averageRTT = " + _averageRTT + " _averagejitter = " + _averageJitter + " _packLossRate = " + _packLossRate);
	}

	/**
	 * Bands are checked from best to worst, and the first band whose three limits all hold wins.
	 * Loss is compared in per-mille, so 0.05 becomes 50. After any update loss is at least 0, so 0
	 * comes back only before the first update.
	 */
	public int getQualityStatus() {
		if (_averageJitter < 0 && _packLossRate < 0 && _averageRTT < 0) {
			return QualityStatus.NetworkQuailtyStatus_Invalid.code;
		} else {
			if (_averageJitter <= 80 && _packLossRate * 1000 <= 50 && _averageRTT <= 300) {
				return QualityStatus.NetworkQuailtyStatus_5.code;
			} else if (_averageJitter <= 150 && _packLossRate * 1000 <= 80 && _averageRTT <= 400) {
				return QualityStatus.NetworkQuailtyStatus_4.code;
			} else if (_averageJitter <= 200 && _packLossRate * 1000 <= 120 && _averageRTT <= 500) {
				return QualityStatus.NetworkQuailtyStatus_3.code;
			} else if (_averageJitter <= 550 && _packLossRate * 1000 < 200 && _averageRTT < 800) {
				return QualityStatus.NetworkQuailtyStatus_2.code;
			} else {
				return QualityStatus.NetworkQuailtyStatus_1.code;
			}
		}
	}
}
