/*
 * Turns an emitter's emission-rate track into a cumulative spawn schedule, then answers two
 * questions from it: which spawn index is the newest at a given scaled elapsed time, and when a
 * given index spawns. prepare must run before either read. It resolves the requested range, the
 * looping flag and an optional stand follow-up, then reuses or builds a Schedule from a per-model,
 * per-emitter cache and makes it current. A Schedule chains up to two Stages, each wrapping a
 * Profile: a list of Pieces on which the rate polynomial is positive, with prefix sums so both the
 * integral and its inverse can be found by binary search.
 */
package com.renveto.mdx.render;

import com.renveto.mdx.animation.MdxAnimationSample;
import com.renveto.mdx.animation.MdxFloatTrack;
import com.renveto.mdx.animation.MdxInterpolation;
import com.renveto.mdx.model.MdxParticleEmitter2;
import com.renveto.mdx.model.MdxRenderModel;
import com.renveto.mdx.model.MdxSequence;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

/**
 * Maps elapsed particle time to a cumulative particle-spawn schedule built from
 * the emitter's emission-rate track, cached per model, emitter and playback settings.
 */
public final class MdxParticleEmission {
    /**
     * Each emitter keeps at most this many schedules; once all slots are full, the next new
     * setting overwrites the oldest slot in round-robin order.
     */
    private static final int CACHED_SETTINGS_PER_EMITTER = 8;

    /**
     * Keyed weakly by model, so a model's schedules can be dropped once the model is no longer
     * strongly referenced; the inner map compares emitters by identity.
     */
    private final Map<MdxRenderModel, Map<MdxParticleEmitter2, Cache>> caches = new WeakHashMap<>();
    /**
     * Schedule selected by the last prepare; it stays null until the first call, and schedule()
     * rejects reads before then.
     */
    @Nullable
    private Schedule current;

    public void prepare(MdxRenderModel model, MdxAnimationSample animation, MdxParticleEmitter2 emitter) {
        MdxSequence sequence = model.resolveSequence(animation.requestedName());
        // The stand sequence is looked up only when return-to-stand is requested, so a null stand
        // also rules out the follow-up stage.
        MdxSequence stand = animation.returnToStand() ? model.findSequence("stand") : null;
        double duration = sequence == null ? 0.0D : sequence.durationMillis();
        double start = Math.min(animation.rangeStartMillis(), duration);
        // An end of -1 means the whole sequence; any other end is clamped into [start, duration],
        // so a range of 500..300 in a 1000 ms sequence becomes 500..500 with zero length.
        double end = animation.rangeEndMillis() == -1.0F
                ? duration : Math.max(start, Math.min(animation.rangeEndMillis(), duration));
        boolean looping = sequence != null && animation.loopMode().isLooping(sequence);

        Map<MdxParticleEmitter2, Cache> modelCache = caches.get(model);
        if (modelCache == null) {
            modelCache = new IdentityHashMap<>();
            caches.put(model, modelCache);
        }
        Cache cache = modelCache.get(emitter);
        if (cache == null) {
            cache = new Cache();
            modelCache.put(emitter, cache);
        }
        // Settings are compared exactly, including sequence identity and the float speed, so any
        // change builds a new schedule.
        for (Schedule schedule : cache.entries) {
            if (schedule != null && schedule.matches(sequence, stand, start, end, looping, animation.speed())) {
                current = schedule;
                return;
            }
        }

        current = new Schedule(emitter, sequence, stand, start, end, looping, animation.speed());
        // A miss stores the new schedule at the ring position, then advances that position modulo
        // the capacity, so after slots 0..7 fill, the next miss replaces slot 0.
        cache.entries[cache.next] = current;
        cache.next = (cache.next + 1) % CACHED_SETTINGS_PER_EMITTER;
    }

    /** Newest 0-based spawn index at or before the given scaled elapsed time. */
    public long newestSpawn(double scaledElapsedMillis) {
        if (!Double.isFinite(scaledElapsedMillis)) throw new IllegalArgumentException("scaledElapsedMillis must be finite");
        Schedule schedule = schedule();
        // Negative times are treated as zero.
        double time = Math.max(0.0D, scaledElapsedMillis);
        // The floor of the cumulative count is a first guess, and the two checks below each move
        // it by at most one against the inverse. The result keeps inverse(index) <= time <
        // inverse(index + 1), and it is -1 when even spawn 0 comes after time, including a
        // schedule that emits nothing.
        long index = (long) Math.floor(schedule.integral(time));
        if (schedule.inverse(index) > time) index--;
        // The bound keeps index + 1 from overflowing.
        if (index < Long.MAX_VALUE && schedule.inverse(index + 1L) <= time) index++;
        return index;
    }

    public double spawnTimeMillis(long spawnIndex) {
        if (spawnIndex < 0L) throw new IllegalArgumentException("spawnIndex must be non-negative");
        // Returns positive infinity for an index the schedule never reaches, such as one beyond
        // the count of a non-looping range with no stand stage.
        return schedule().inverse(spawnIndex);
    }

    private Schedule schedule() {
        if (current == null) throw new IllegalStateException("prepare must be called before reading births");
        return current;
    }

    private static final class Cache {
        private final Schedule[] entries = new Schedule[CACHED_SETTINGS_PER_EMITTER];
        /**
         * Slot that the next new schedule is written to.
         */
        private int next;
    }

    /**
     * Works on scaled elapsed time from the range start: the first stage covers the requested
     * range, and the optional following stage starts at first.limit.
     */
    private static final class Schedule {
        @Nullable private final MdxSequence sequence;
        @Nullable private final MdxSequence stand;
        private final double start;
        private final double end;
        private final boolean looping;
        private final float speed;
        private final Stage first;
        @Nullable private final Stage following;

        private Schedule(
                MdxParticleEmitter2 emitter, @Nullable MdxSequence sequence, @Nullable MdxSequence stand,
                double start, double end, boolean looping, float speed
        ) {
            this.sequence = sequence;
            this.stand = stand;
            this.start = start;
            this.end = end;
            this.looping = looping;
            this.speed = speed;
            double duration = end - start;
            // The first stage runs at scale 1 and has no limit when looping or without a sequence;
            // otherwise it stops at the range length.
            this.first = new Stage(emitter, sequence, start, duration, 1.0D,
                    sequence == null || looping ? Double.POSITIVE_INFINITY : duration);
            // A stand stage is built only for a non-looping range of positive length with a stand
            // sequence. Its scale is the playback speed, so stand time is scaled elapsed divided
            // by speed, and its finite limit is the stand duration times speed in scaled time.
            this.following = sequence == null || looping || !(duration > 0.0D) || stand == null ? null
                    : new Stage(emitter, stand, 0.0D, stand.durationMillis(), speed,
                    stand.looping() ? Double.POSITIVE_INFINITY : stand.durationMillis() * speed);
        }

        private boolean matches(
                @Nullable MdxSequence sequence, @Nullable MdxSequence stand,
                double start, double end, boolean looping, float speed
        ) {
            return this.sequence == sequence && this.stand == stand && this.start == start
                    && this.end == end && this.looping == looping && this.speed == speed;
        }

        private double integral(double time) {
            double value = first.integral(time);
            // Example: with first.limit 2000 and time 2500, the first stage's count is clamped at
            // 2000 and the stand stage's count over 500 is added.
            if (following != null && time >= first.limit) value += following.integral(time - first.limit);
            return value;
        }

        private double inverse(double index) {
            // Indices below the first stage's count spawn in that stage. Later indices are moved
            // into the stand stage and offset by first.limit, or never spawn when there is no
            // stand stage.
            if (index < first.mass) return first.inverse(index);
            return following == null ? Double.POSITIVE_INFINITY : first.limit + following.inverse(index - first.mass);
        }
    }

    private static final class Stage {
        private final Profile profile;
        private final double scale;
        private final double limit;
        private final double mass;

        private Stage(
                MdxParticleEmitter2 emitter, @Nullable MdxSequence sequence,
                double rangeStart, double rangeDuration, double scale, double limit
        ) {
            MdxFloatTrack track = emitter.emissionRateTrack();
            double defaultRate = emitter.emissionRate(null, 0.0F, 0.0F);
            // A global-sequence track ignores the requested range and cycles over its own duration
            // from time zero.
            if (track.globalSequenceDurationMillis() > 0.0F) {
                this.profile = Profile.compile(track, null, 0.0D, track.globalSequenceDurationMillis(), defaultRate);
            } else if (sequence != null) {
                this.profile = Profile.compile(track, sequence,
                        sequence.intervalStartMillis() + rangeStart, rangeDuration, defaultRate);
            } else {
                // Without a sequence, the default rate repeats over a one-second profile.
                this.profile = Profile.constant(defaultRate, 1000.0D);
            }
            this.scale = scale;
            this.limit = limit;
            // The count is infinite for an unbounded stage that emits anything, and zero whenever
            // the profile emits nothing, even without a limit.
            this.mass = profile.mass == 0.0D ? 0.0D
                    : Double.isInfinite(limit) ? Double.POSITIVE_INFINITY : integral(limit);
        }

        private double integral(double elapsed) {
            // Elapsed time is clamped at limit before dividing by scale, so the count stops
            // growing at the stage end.
            return profile.integral(Math.min(elapsed, limit) / scale);
        }

        private double inverse(double target) {
            // Targets at or past the stage's count, or whose time falls at or beyond limit, never
            // occur and return positive infinity.
            if (target >= mass) return Double.POSITIVE_INFINITY;
            double time = scale * profile.inverse(target);
            return time < limit ? time : Double.POSITIVE_INFINITY;
        }
    }

    /**
     * One cycle of duration milliseconds made of positive-rate pieces in time order; integral and
     * inverse repeat that cycle indefinitely.
     */
    private static final class Profile {
        private final double duration;
        private final Piece[] pieces;
        private final double mass;

        private Profile(double duration, List<Piece> pieces) {
            this.duration = duration;
            this.pieces = pieces.toArray(Piece[]::new);
            double total = 0.0D;
            for (Piece piece : this.pieces) {
                // prefix holds the count of all earlier pieces, so a lookup adds one piece's
                // partial integral to it.
                piece.prefix = total;
                total += piece.mass;
            }
            this.mass = total;
        }

        private static Profile constant(double rate, double duration) {
            List<Piece> pieces = new ArrayList<>();
            // Rates are per second; a non-positive rate or duration gives an empty profile with
            // zero mass.
            if (rate > 0.0D && duration > 0.0D) pieces.add(new Piece(0.0D, duration, 0.0D, 1.0D, rate, 0.0D, 0.0D, 0.0D));
            return new Profile(duration, pieces);
        }

        private static Profile compile(
                MdxFloatTrack track, @Nullable MdxSequence sequence, double start, double duration, double defaultRate
        ) {
            if (duration <= 0.0D) return constant(0.0D, duration);
            int first = 0;
            int end = track.keyframeCount();
            // Only keyframes inside the sequence interval are used, and a track with none there
            // falls back to the default rate.
            if (sequence != null) {
                while (first < end && track.keyframeTimeMillis(first) < sequence.intervalStartMillis()) first++;
                while (end > first && track.keyframeTimeMillis(end - 1) > sequence.intervalEndMillis()) end--;
            }
            if (first == end) return constant(defaultRate, duration);

            List<Piece> pieces = new ArrayList<>();
            // start is absolute track time while piece origins are stored relative to it, so
            // profile time 0 is the range start.
            double finish = start + duration;
            double cursor = start;
            int right = first;
            while (cursor < finish) {
                while (right < end && track.keyframeTimeMillis(right) <= cursor) right++;
                // right becomes the first keyframe strictly after cursor, and next is that
                // keyframe or finish, so each pass covers one keyframe segment or one outer span.
                double next = right == end ? finish : Math.min(finish, track.keyframeTimeMillis(right));
                // Before the first or after the last in-range keyframe, the rate is held at the
                // last in-range keyframe value.
                if (right == first || right == end) {
                    addPositive(pieces, cursor - start, next - cursor, 0.0D, 1.0D,
                            track.keyframeValue(end - 1), 0.0D, 0.0D, 0.0D);
                } else {
                    int left = right - 1;
                    double leftTime = track.keyframeTimeMillis(left);
                    double span = track.keyframeTimeMillis(right) - leftTime;
                    double leftValue = track.keyframeValue(left);
                    double rightValue = track.keyframeValue(right);
                    double c1 = 0.0D;
                    double c2 = 0.0D;
                    double c3 = 0.0D;
                    // Coefficients describe the segment as c0 + c1 u + c2 u^2 + c3 u^3 over u in
                    // [0, 1] between the two keyframes; any other interpolation holds the left
                    // value.
                    MdxInterpolation interpolation = track.interpolation();
                    if (interpolation == MdxInterpolation.LINEAR) {
                        // Example: 10 at 0 ms and 30 at 1000 ms give c1 = 20, and the full segment
                        // holds 1000 * 0.001 * (10 + 20 * 0.5) = 20 particles.
                        c1 = rightValue - leftValue;
                    } else if (interpolation == MdxInterpolation.HERMITE) {
                        double out = track.keyframeOutTan(left);
                        double in = track.keyframeInTan(right);
                        c1 = out;
                        c2 = -3.0D * leftValue - 2.0D * out + 3.0D * rightValue - in;
                        c3 = 2.0D * leftValue + out - 2.0D * rightValue + in;
                    } else if (interpolation == MdxInterpolation.BEZIER) {
                        double out = track.keyframeOutTan(left);
                        double in = track.keyframeInTan(right);
                        c1 = 3.0D * (out - leftValue);
                        c2 = 3.0D * (leftValue - 2.0D * out + in);
                        c3 = -leftValue + 3.0D * out - 3.0D * in + rightValue;
                    }
                    // The piece keeps the whole segment's origin and span but covers only the
                    // fraction from cursor to next, so a range that starts mid-segment stays on
                    // the same curve.
                    addPositive(pieces, leftTime - start, span, (cursor - leftTime) / span,
                            (next - leftTime) / span, leftValue, c1, c2, c3);
                }
                cursor = next;
            }
            return new Profile(duration, pieces);
        }

        private double integral(double time) {
            if (mass == 0.0D || time <= 0.0D) return 0.0D;
            // Time is wrapped into one cycle; with mass 20 and duration 1000, time 2500 gives 2 *
            // 20 plus the count at 500.
            double cycles = Math.floor(time / duration);
            double within = time - cycles * duration;
            int low = 0;
            int high = pieces.length;
            while (low < high) {
                int middle = (low + high) >>> 1;
                // Finds the first piece ending after the wrapped time; a time in a gap, or before
                // that piece's start, adds nothing beyond its prefix.
                if (pieces[middle].endTime() <= within) low = middle + 1;
                else high = middle;
            }
            double remainder = low == pieces.length ? mass : pieces[low].prefix + pieces[low].integralAt(within);
            return cycles * mass + remainder;
        }

        private double inverse(double target) {
            if (mass == 0.0D) return Double.POSITIVE_INFINITY;
            double cycles = Math.floor(target / mass);
            // The target is split into whole cycles plus a remainder, and the search finds the
            // first piece whose cumulative end exceeds the remainder.
            double within = target - cycles * mass;
            int low = 0;
            int high = pieces.length;
            while (low < high) {
                int middle = (low + high) >>> 1;
                Piece piece = pieces[middle];
                if (piece.prefix + piece.mass <= within) low = middle + 1;
                else high = middle;
            }
            // A remainder not below any cumulative end maps to the first piece's start in the next
            // cycle.
            if (low == pieces.length) return (cycles + 1.0D) * duration + pieces[0].startTime();
            Piece piece = pieces[low];
            return cycles * duration + piece.inverse(within - piece.prefix);
        }
    }

    /**
     * A cubic rate in u over [from, to] of a segment that starts at origin and lasts span
     * milliseconds; its coefficients are counts per second.
     */
    private static final class Piece {
        private final double origin;
        private final double span;
        private final double from;
        private final double to;
        private final double c0;
        private final double c1;
        private final double c2;
        private final double c3;
        private final double mass;
        /**
         * Filled in by the Profile constructor.
         */
        private double prefix;

        private Piece(
                double origin, double span, double from, double to,
                double c0, double c1, double c2, double c3
        ) {
            this.origin = origin;
            this.span = span;
            this.from = from;
            this.to = to;
            this.c0 = c0;
            this.c1 = c1;
            this.c2 = c2;
            this.c3 = c3;
            this.mass = Math.max(0.0D, integralBetween(from, to));
        }

        private double startTime() {
            return origin + span * from;
        }

        private double endTime() {
            return origin + span * to;
        }

        /**
         * Closed-form integral of the cubic from left to right, multiplied by span and 0.001 to
         * turn a per-second rate over milliseconds into a particle count.
         */
        private double integralBetween(double left, double right) {
            double sum = left + right;
            return (right - left) * span * 0.001D * (c0
                    + c1 * sum * 0.5D
                    + c2 * (left * left + left * right + right * right) / 3.0D
                    + c3 * sum * (left * left + right * right) * 0.25D);
        }

        private double integralAt(double time) {
            // Time is mapped to u and clamped to the piece, so times before it give 0 and times
            // after it give the piece's mass.
            double factor = Math.max(from, Math.min(to, (time - origin) / span));
            return Math.max(0.0D, Math.min(mass, integralBetween(from, factor)));
        }

        private double inverse(double target) {
            if (target <= 0.0D) return startTime();
            // A constant rate inverts directly: 5 particles at 10 per second take 500 ms.
            if (c1 == 0.0D && c2 == 0.0D && c3 == 0.0D) return startTime() + target * 1000.0D / c0;
            double low = from;
            double high = to;
            // Otherwise bisection on u, which relies on addPositive keeping only pieces where the
            // rate is positive so the integral rises; 48 halvings shrink the bracket by about
            // 2.8e14.
            for (int iteration = 0; iteration < 48; iteration++) {
                double middle = (low + high) * 0.5D;
                if (integralBetween(from, middle) < target) low = middle;
                else high = middle;
            }
            return origin + span * ((low + high) * 0.5D);
        }
    }

    /**
     * Splits one segment's cubic into pieces on which the rate is positive, dropping stretches
     * where it is zero or negative so they add no particles and each piece's integral rises.
     */
    private static void addPositive(
            List<Piece> pieces, double origin, double span, double from, double to,
            double c0, double c1, double c2, double c3
    ) {
        if (span <= 0.0D || to <= from) return;
        List<Double> monotone = new ArrayList<>();
        monotone.add(from);
        // Roots of the derivative 3c3 u^2 + 2c2 u + c1 split the range into stretches where the
        // cubic is monotone, so each stretch has at most one sign change.
        double a = 3.0D * c3;
        double b = 2.0D * c2;
        if (a == 0.0D) {
            if (b != 0.0D) addInside(monotone, -c1 / b, from, to);
        } else {
            double discriminant = b * b - 4.0D * a * c1;
            if (discriminant >= 0.0D) {
                // Taking q with the sign of b gives both roots as q / a and c1 / q without
                // subtracting nearly equal numbers.
                double q = -0.5D * (b + Math.copySign(Math.sqrt(discriminant), b));
                addInside(monotone, q / a, from, to);
                if (q != 0.0D) addInside(monotone, c1 / q, from, to);
            }
        }
        monotone.add(to);
        monotone.sort(Comparator.naturalOrder());

        List<Double> roots = new ArrayList<>();
        roots.add(from);
        for (int i = 1; i < monotone.size(); i++) {
            double left = monotone.get(i - 1);
            double right = monotone.get(i);
            double leftValue = polynomial(c0, c1, c2, c3, left);
            double rightValue = polynomial(c0, c1, c2, c3, right);
            if (leftValue == 0.0D) addInside(roots, left, from, to);
            if (rightValue == 0.0D) addInside(roots, right, from, to);
            // A sign change brackets a root, which 64 bisection steps then narrow down.
            if ((leftValue < 0.0D && rightValue > 0.0D) || (leftValue > 0.0D && rightValue < 0.0D)) {
                boolean negativeLeft = leftValue < 0.0D;
                for (int iteration = 0; iteration < 64; iteration++) {
                    double middle = (left + right) * 0.5D;
                    boolean negativeMiddle = polynomial(c0, c1, c2, c3, middle) < 0.0D;
                    if (negativeMiddle == negativeLeft) left = middle;
                    else right = middle;
                }
                addInside(roots, (left + right) * 0.5D, from, to);
            }
        }
        roots.add(to);
        roots.sort(Comparator.naturalOrder());
        // Example: a rate of -10 + 20 u over a 1000 ms span has a root at 0.5; only [0.5, 1] has a
        // positive midpoint and is kept, holding 2.5 particles.
        for (int i = 1; i < roots.size(); i++) {
            double left = roots.get(i - 1);
            double right = roots.get(i);
            if (!(right > left && polynomial(c0, c1, c2, c3, (left + right) * 0.5D) > 0.0D)) continue;
            Piece piece = new Piece(origin, span, left, right, c0, c1, c2, c3);
            if (piece.mass > 0.0D) pieces.add(piece);
        }
    }

    private static double polynomial(
            double c0, double c1, double c2, double c3, double x
    ) {
        // Evaluates the cubic in Horner form.
        return ((c3 * x + c2) * x + c1) * x + c0;
    }

    private static void addInside(List<Double> values, double value, double from, double to) {
        // Only values strictly inside the range are added, so this helper never repeats an
        // endpoint.
        if (value > from && value < to) values.add(value);
    }
}
