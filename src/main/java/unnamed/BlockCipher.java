/*
 * Advances a set of integral words held in a shared CipherState object by running one fixed,
 * branch-free sequence of bitwise assignments, with no loops and no data-dependent choices.
 * BlockCipher keeps one CipherState reference from construction, and each process call rewrites
 * many of that object's words in place. The words left by one call are the starting point for the
 * next call and for any other code that holds the same CipherState. The steps must run in the
 * written order, because most of them read words that earlier steps in the same call have just
 * rewritten.
 */
package unnamed;

/**
 * Implements BlockOperation and keeps no data besides the CipherState reference, so two instances
 * built on the same CipherState work on the same words.
 */
final class BlockCipher implements BlockOperation {

    /**
     * Assigned once in the constructor and never reassigned; the object it points to is mutated on
     * every process call.
     */
    private final CipherState state;

    /**
     * Reachable only from inside this class; the package-visible constructor below delegates to
     * it.
     */
    private BlockCipher(final CipherState state) {
        this.state = state;
    }

    /**
     * The marker byte is neither stored nor read, so every marker value gives the same instance as
     * the private constructor would. State is not checked for null here; a null reference would
     * only fail with a NullPointerException when process first reads a word.
     */
    BlockCipher(CipherState state, byte marker) {
        this(state);
    }

    // One step of a bitsliced circuit: it only rewrites the shared state words and leaves both buffers alone.
    @Override
    public final void process(byte[] in, byte[] out) {
        // Every step assigns one state word from at most two others, using AND, OR, XOR, AND NOT
        // or a plain complement. These operators work on each bit position separately, so bit k of
        // any result depends only on bit k of its inputs. This opening group builds w1 from w26,
        // w66, w139, w42 and w124. w26 is read all through the method but is never assigned in it.
        state.w1 = state.w26 & state.w66;
        state.w1 = state.w139 ^ state.w1;
        state.w1 = state.w1 | state.w42;
        // AND NOT clears the bits that are set in w124: with w1 = 1100 and w124 = 1010 in binary,
        // the result is 0100.
        state.w1 = state.w1 & ~state.w124;
        state.w177 = state.w26 & ~state.w4;
        state.w177 = state.w50 ^ state.w177;
        // w144 keeps the value it had before this step and absorbs w177, so it becomes old w144
        // XOR w177. The same fold into a carried-over word recurs throughout the method. Because
        // XOR is its own inverse, folding the same term in twice would cancel it.
        state.w144 = state.w177 ^ state.w144;
        state.w1 = state.w144 ^ state.w1;
        // The old w181 is read before it is replaced. The new value is w184 XOR (w26 AND NOT old
        // w181); it is then folded into w138 and, through w138, into w174.
        state.w181 = state.w26 & ~state.w181;
        state.w181 = state.w184 ^ state.w181;
        state.w138 = state.w181 ^ state.w138;
        state.w174 = state.w138 ^ state.w174;
        // w138 and, a few steps later, w100 are reused as scratch. Their values from the group
        // above have already been consumed, so this reuse depends on the steps keeping their
        // order.
        state.w138 = state.w26 & ~state.w4;
        state.w138 = state.w66 ^ state.w138;
        state.w100 = state.w138 ^ state.w100;
        state.w148 = state.w100 ^ state.w148;
        state.w100 = state.w26 & ~state.w50;
        state.w44 = state.w100 ^ state.w44;
        state.w64 = state.w44 ^ state.w64;
        // w139 is first masked by w26 and merged with w180 into w168, then masked by w42 and
        // merged with w71. The second use needs w139 to hold the first result already.
        state.w139 = state.w26 & state.w139;
        state.w139 = state.w180 ^ state.w139;
        state.w168 = state.w139 ^ state.w168;
        state.w139 = state.w42 & state.w139;
        state.w139 = state.w71 ^ state.w139;
        // w186 is built in five steps. The last of them XORs in the w168 value produced just
        // above, so moving this group earlier would change its result.
        state.w186 = state.w186 ^ state.w26;
        state.w186 = state.w42 & ~state.w186;
        state.w186 = state.w127 ^ state.w186;
        state.w186 = state.w124 | state.w186;
        state.w186 = state.w168 ^ state.w186;
        // Four chained XORs, each absorbing the word updated just before it, so w5 ends as the XOR
        // of the old w5, w82, w101, w128 and w122. For example, if all five bits are 0 except a 1
        // in w122, then w128, w101, w82 and w5 each flip to 1.
        state.w128 = state.w122 ^ state.w128;
        state.w101 = state.w128 ^ state.w101;
        state.w82 = state.w101 ^ state.w82;
        state.w5 = state.w82 ^ state.w5;
        // From here w5, w21 and w37 feed a cluster of derived words. w122 is reassigned below to
        // w5 AND w21; its earlier value has already been used by the chain above.
        state.w82 = state.w21 | state.w5;
        state.w101 = state.w37 | state.w82;
        state.w128 = state.w82 & ~state.w21;
        state.w82 = state.w82 & ~state.w37;
        state.w82 = state.w5 ^ state.w82;
        state.w122 = state.w5 & state.w21;
        state.w168 = state.w37 | state.w122;
        state.w168 = state.w128 ^ state.w168;
        state.w165 = state.w168 ^ state.w165;
        // OR with w122 followed by XOR with w122 leaves w37 AND NOT w122. With w37 = 1 and w122 =
        // 1, the OR gives 1 and the XOR gives 0. With w37 = 1 and w122 = 0, both steps give 1.
        state.w128 = state.w37 | state.w122;
        state.w128 = state.w122 ^ state.w128;
        state.w127 = state.w122 & ~state.w37;
        state.w71 = state.w37 | state.w122;
        state.w71 = state.w29 & state.w71;
        // (w122 AND NOT w37) XOR w122 equals w122 AND w37, so w180 ends as w29 AND NOT (w122 AND
        // w37). For w122 = w37 = w29 = 1, the middle value is 1 and the masked result is 0.
        state.w180 = state.w122 & ~state.w37;
        state.w180 = state.w122 ^ state.w180;
        state.w180 = state.w29 & ~state.w180;
        // w122 is reassigned again, now to w154 AND NOT w5. The group that follows combines it
        // with w5, w33, w121 and w51 to set w49, w44, w100, w66, w28, w181, w138, w184, w144 and
        // w177.
        state.w122 = state.w154 & ~state.w5;
        state.w49 = state.w122 ^ state.w49;
        state.w49 = state.w121 | state.w49;
        state.w44 = state.w33 & ~state.w122;
        state.w44 = state.w122 ^ state.w44;
        state.w44 = state.w44 & ~state.w121;
        state.w100 = state.w33 & ~state.w122;
        state.w100 = state.w5 ^ state.w100;
        state.w49 = state.w100 ^ state.w49;
        // Rebuilds w33 AND NOT w122 in w100, because the step before folded the earlier copy into
        // w49. Neither w33 nor w122 changed in between, so the value is the same as that earlier
        // copy.
        state.w100 = state.w33 & ~state.w122;
        // w5 OR (w154 AND NOT w5) equals w5 OR w154. This value feeds w66, w28 and w181, and is
        // then narrowed back into w138.
        state.w138 = state.w5 | state.w122;
        state.w66 = state.w138 & ~state.w121;
        state.w28 = state.w138 ^ state.w28;
        state.w181 = state.w138 ^ state.w33;
        state.w138 = state.w33 & state.w138;
        state.w138 = state.w122 ^ state.w138;
        state.w184 = state.w138 & ~state.w121;
        state.w144 = state.w33 & ~state.w5;
        state.w177 = state.w121 | state.w144;
        state.w177 = state.w181 ^ state.w177;
        state.w177 = state.w51 | state.w177;
        // A new cluster keyed on w181 = w5 XOR w21 combines w29, w37 and w84 into w52, w166, w101,
        // w82 and w128. w29 and w84 act as per-bit masks through AND and AND NOT.
        state.w181 = state.w5 ^ state.w21;
        state.w52 = state.w181 & ~state.w37;
        state.w52 = state.w5 ^ state.w52;
        state.w166 = state.w29 & ~state.w181;
        state.w166 = state.w82 ^ state.w166;
        state.w166 = state.w84 & ~state.w166;
        state.w101 = state.w181 ^ state.w101;
        state.w101 = state.w29 & ~state.w101;
        state.w101 = state.w52 ^ state.w101;
        state.w52 = state.w181 & ~state.w37;
        state.w52 = state.w21 ^ state.w52;
        state.w82 = state.w29 & ~state.w52;
        state.w82 = state.w5 ^ state.w82;
        state.w82 = state.w84 & state.w82;
        // The w165 read here is the value updated earlier in this call, not the one present on
        // entry.
        state.w82 = state.w165 ^ state.w82;
        state.w52 = state.w29 & ~state.w52;
        state.w52 = state.w128 ^ state.w52;
        state.w52 = state.w84 & ~state.w52;
        state.w128 = state.w29 & ~state.w181;
        state.w128 = state.w168 ^ state.w128;
        state.w128 = state.w84 & state.w128;
        state.w128 = state.w101 ^ state.w128;
        // w101 must take w121 OR w128 before the next step narrows w128 to w128 AND w121. Swapping
        // the two steps would give w101 the narrowed value instead.
        state.w101 = state.w121 | state.w128;
        state.w128 = state.w128 & state.w121;
        state.w127 = state.w181 ^ state.w127;
        state.w180 = state.w127 ^ state.w180;
        state.w166 = state.w180 ^ state.w166;
        state.w180 = state.w121 | state.w166;
        state.w180 = state.w82 ^ state.w180;
        // w108 absorbs w180, and then w180 is reassigned to w93 XOR the updated w108. The two
        // steps cannot be reordered.
        state.w108 = state.w180 ^ state.w108;
        state.w180 = state.w93 ^ state.w108;
        state.w166 = state.w121 & state.w166;
        state.w166 = state.w82 ^ state.w166;
        state.w164 = state.w166 ^ state.w164;
        // The entry values of w119 and w131 are read here, and their combination is folded into
        // w41. Later steps in this group then overwrite w119 with w164 XOR w38 and w131 with w38
        // AND w164.
        state.w119 = state.w164 & state.w119;
        state.w119 = state.w131 ^ state.w119;
        state.w41 = state.w119 ^ state.w41;
        state.w119 = state.w164 ^ state.w38;
        state.w131 = state.w38 & state.w164;
        state.w6 = state.w164 & ~state.w6;
        state.w6 = state.w173 ^ state.w6;
        state.w84 = state.w6 ^ state.w84;
        // w6 and w173 both receive w38 AND NOT w164; the previous w6 was consumed earlier in this
        // group.
        state.w6 = state.w38 & ~state.w164;
        state.w173 = state.w38 & ~state.w164;
        state.w58 = state.w164 & ~state.w58;
        state.w58 = state.w172 ^ state.w58;
        state.w31 = state.w58 ^ state.w31;
        state.w58 = state.w38 & state.w164;
        // w83 ends as ((old w83 AND NOT w164) XOR w172) XOR w154.
        state.w83 = state.w83 & ~state.w164;
        state.w83 = state.w172 ^ state.w83;
        state.w83 = state.w83 ^ state.w154;
        state.w71 = state.w127 ^ state.w71;
        state.w52 = state.w71 ^ state.w52;
        state.w101 = state.w52 ^ state.w101;
        state.w34 = state.w101 ^ state.w34;
        // The freshly updated w34 works as a per-bit selector. Where its bit is 0, w148 takes
        // w68's bit; where it is 1, w148 takes w68 XOR old w148. For w34 = 10, old w148 = 11 and
        // w68 = 01 in binary, the result is 11. w174 follows the same shape, and w64 a similar one
        // using AND NOT.
        state.w148 = state.w34 & state.w148;
        state.w148 = state.w68 ^ state.w148;
        state.w161 = state.w148 ^ state.w161;
        state.w174 = state.w34 & state.w174;
        state.w174 = state.w186 ^ state.w174;
        state.w7 = state.w174 ^ state.w7;
        state.w64 = state.w34 & ~state.w64;
        state.w64 = state.w74 ^ state.w64;
        state.w47 = state.w64 ^ state.w47;
        // Four words receive the same value w47 AND w31, because each is later combined with a
        // different term: w186 with w39, w74 with w167, w174 with w100 and w64 with w155.
        state.w64 = state.w47 & state.w31;
        state.w74 = state.w47 & state.w31;
        state.w174 = state.w47 & state.w31;
        state.w186 = state.w47 & state.w31;
        // w34 AND NOT w139 is merged with the w1 left by the opening group and folded into w21.
        // w139 is then reassigned to w84 OR the new w21.
        state.w139 = state.w34 & ~state.w139;
        state.w139 = state.w1 ^ state.w139;
        state.w21 = state.w139 ^ state.w21;
        state.w139 = state.w84 | state.w21;
        state.w128 = state.w52 ^ state.w128;
        // w149 absorbs w52 XOR w128 and drives the next block. In that block w2 works as a mask:
        // AND NOT w2 keeps a term only where w2 is 0, and OR w2 forces a 1 where w2 is 1. w2 is
        // read but never assigned in this method.
        state.w149 = state.w128 ^ state.w149;
        state.w114 = state.w114 & state.w149;
        state.w114 = state.w171 ^ state.w114;
        state.w60 = state.w60 & state.w149;
        state.w60 = state.w97 ^ state.w60;
        // Where w2 has a 1, w60 contributes 0 and the result bit equals w114's. Where w2 has a 0,
        // the result is w114 XOR w60.
        state.w60 = state.w60 & ~state.w2;
        state.w60 = state.w114 ^ state.w60;
        state.w114 = state.w149 & ~state.w81;
        state.w114 = state.w175 ^ state.w114;
        state.w114 = state.w114 | state.w2;
        state.w175 = state.w149 & ~state.w142;
        state.w175 = state.w19 ^ state.w175;
        state.w175 = state.w175 | state.w2;
        state.w94 = state.w149 & ~state.w94;
        state.w94 = state.w142 ^ state.w94;
        state.w94 = state.w2 & state.w94;
        state.w56 = state.w56 & state.w149;
        state.w56 = state.w40 ^ state.w56;
        // w171 is overwritten only after its old value was folded into w114 earlier in this block.
        state.w171 = state.w149 | state.w171;
        state.w171 = state.w81 ^ state.w171;
        state.w114 = state.w171 ^ state.w114;
        state.w94 = state.w171 ^ state.w94;
        state.w102 = state.w102 ^ state.w149;
        state.w175 = state.w102 ^ state.w175;
        state.w167 = state.w149 & state.w167;
        state.w167 = state.w97 ^ state.w167;
        state.w167 = state.w167 | state.w2;
        state.w167 = state.w56 ^ state.w167;
        state.w56 = state.w19 & ~state.w149;
        state.w56 = state.w2 | state.w56;
        state.w97 = state.w149 & ~state.w97;
        state.w97 = state.w95 ^ state.w97;
        state.w56 = state.w97 ^ state.w56;
        state.w97 = state.w149 & ~state.w24;
        state.w97 = state.w72 ^ state.w97;
        state.w97 = state.w97 & ~state.w2;
        // w19 absorbs w149 only after its previous value has been read by the earlier steps of
        // this block.
        state.w19 = state.w19 ^ state.w149;
        state.w97 = state.w19 ^ state.w97;
        state.w136 = state.w149 & ~state.w136;
        state.w136 = state.w158 ^ state.w136;
        state.w136 = state.w2 | state.w136;
        state.w183 = state.w149 & state.w183;
        state.w183 = state.w185 ^ state.w183;
        state.w136 = state.w183 ^ state.w136;
        // w183 and w185 both start as w33 AND NOT w5. w185 is developed right away, while w183
        // waits until it is combined with w91 further down. w33 is read but never assigned in this
        // method.
        state.w183 = state.w33 & ~state.w5;
        state.w185 = state.w33 & ~state.w5;
        state.w185 = state.w122 ^ state.w185;
        state.w185 = state.w185 & ~state.w121;
        state.w158 = state.w154 | state.w5;
        // Three words receive w33 AND NOT w158 so that each can be combined differently: w72 with
        // w122, w122 with w158, and w19 later with w91.
        state.w19 = state.w33 & ~state.w158;
        state.w72 = state.w33 & ~state.w158;
        state.w72 = state.w122 ^ state.w72;
        state.w122 = state.w33 & ~state.w158;
        state.w122 = state.w158 ^ state.w122;
        // w158 switches from its OR form, which was used just above, to w154 AND w5. w95 becomes
        // w5 AND NOT w154.
        state.w158 = state.w154 & state.w5;
        state.w95 = state.w5 & ~state.w154;
        state.w185 = state.w95 ^ state.w185;
        state.w185 = state.w51 | state.w185;
        state.w185 = state.w49 ^ state.w185;
        state.w49 = state.w33 & ~state.w95;
        state.w49 = state.w95 ^ state.w49;
        state.w49 = state.w121 & ~state.w49;
        state.w49 = state.w144 ^ state.w49;
        state.w49 = state.w51 | state.w49;
        state.w144 = state.w5 & ~state.w95;
        state.w102 = state.w121 | state.w144;
        state.w91 = state.w144 ^ state.w91;
        state.w177 = state.w91 ^ state.w177;
        state.w91 = state.w33 & state.w95;
        state.w91 = state.w95 ^ state.w91;
        state.w171 = state.w91 & state.w121;
        state.w171 = state.w144 ^ state.w171;
        state.w171 = state.w51 | state.w171;
        state.w66 = state.w91 ^ state.w66;
        state.w66 = state.w51 | state.w66;
        state.w144 = state.w121 | state.w91;
        state.w144 = state.w138 ^ state.w144;
        state.w171 = state.w144 ^ state.w171;
        state.w102 = state.w91 ^ state.w102;
        state.w102 = state.w102 & ~state.w51;
        // w91 = w154 XOR w5 starts the tail of this block. The tail ends by masking w102 with w123
        // through AND NOT and XORing in w171.
        state.w91 = state.w154 ^ state.w5;
        state.w100 = state.w91 ^ state.w100;
        state.w100 = state.w100 & ~state.w121;
        state.w100 = state.w122 ^ state.w100;
        state.w102 = state.w100 ^ state.w102;
        state.w102 = state.w123 & ~state.w102;
        state.w102 = state.w171 ^ state.w102;
        // w135 absorbs the block's result. Together with w26, w10, w34 and w105, it drives the
        // next group.
        state.w135 = state.w102 ^ state.w135;
        state.w102 = state.w26 & state.w135;
        state.w102 = state.w102 & ~state.w34;
        state.w102 = state.w105 | state.w102;
        state.w171 = state.w10 ^ state.w135;
        state.w100 = state.w26 & state.w171;
        state.w122 = state.w171 ^ state.w26;
        state.w144 = state.w10 & ~state.w135;
        state.w138 = state.w26 & state.w144;
        state.w138 = state.w10 ^ state.w138;
        state.w81 = state.w138 | state.w34;
        state.w81 = state.w10 ^ state.w81;
        state.w81 = state.w105 | state.w81;
        state.w142 = state.w26 & state.w144;
        state.w128 = state.w34 & ~state.w142;
        state.w128 = state.w10 ^ state.w128;
        state.w52 = state.w34 & ~state.w142;
        state.w52 = state.w171 ^ state.w52;
        state.w142 = state.w34 & state.w142;
        state.w142 = state.w26 ^ state.w142;
        state.w142 = state.w142 & ~state.w105;
        state.w142 = state.w52 ^ state.w142;
        state.w52 = state.w26 & ~state.w144;
        state.w52 = state.w135 ^ state.w52;
        state.w1 = state.w26 & ~state.w135;
        state.w1 = state.w135 ^ state.w1;
        state.w148 = state.w1 & ~state.w34;
        state.w148 = state.w26 ^ state.w148;
        state.w148 = state.w105 | state.w148;
        state.w1 = state.w1 & ~state.w34;
        // w175 still holds the value set in the w149 block when it is read here. The result is
        // folded into w37, which then feeds several two-word forms with w7.
        state.w175 = state.w135 & ~state.w175;
        state.w175 = state.w94 ^ state.w175;
        state.w37 = state.w175 ^ state.w37;
        // With the new w37, w94 = w7 AND w37, so w37 AND NOT w94 equals w37 AND NOT w7, the value
        // also stored in w101. Likewise w71 AND NOT w37 equals w7 AND NOT w37, as stored in w172.
        // For w7 = 1 and w37 = 0, w68 and w101 are 0 and w127 and w172 are 1.
        state.w175 = state.w7 ^ state.w37;
        state.w94 = state.w7 & state.w37;
        state.w68 = state.w37 & ~state.w94;
        state.w101 = state.w37 & ~state.w7;
        state.w71 = state.w7 | state.w37;
        state.w127 = state.w71 & ~state.w37;
        state.w172 = state.w7 & ~state.w37;
        state.w167 = state.w135 & ~state.w167;
        state.w167 = state.w114 ^ state.w167;
        state.w89 = state.w167 ^ state.w89;
        // w167 is rebuilt from scratch; its previous value was folded into w89 in the step before.
        state.w167 = state.w135 & state.w10;
        state.w167 = state.w26 & state.w167;
        state.w167 = state.w144 ^ state.w167;
        state.w167 = state.w34 & state.w167;
        state.w114 = state.w10 | state.w135;
        state.w166 = state.w26 & ~state.w114;
        state.w166 = state.w144 ^ state.w166;
        state.w166 = state.w166 & ~state.w34;
        // w144 is replaced by w114 XOR w26 only after the step above has read it into w166.
        state.w144 = state.w114 ^ state.w26;
        state.w167 = state.w144 ^ state.w167;
        state.w81 = state.w167 ^ state.w81;
        state.w100 = state.w114 ^ state.w100;
        state.w100 = state.w100 | state.w34;
        state.w100 = state.w138 ^ state.w100;
        state.w60 = state.w135 & ~state.w60;
        state.w60 = state.w136 ^ state.w60;
        state.w67 = state.w60 ^ state.w67;
        state.w60 = state.w26 & ~state.w135;
        state.w60 = state.w34 & ~state.w60;
        state.w136 = state.w26 & state.w135;
        state.w136 = state.w171 ^ state.w136;
        state.w136 = state.w136 | state.w34;
        state.w136 = state.w10 ^ state.w136;
        state.w136 = state.w136 & ~state.w105;
        state.w136 = state.w100 ^ state.w136;
        state.w136 = state.w2 & ~state.w136;
        state.w136 = state.w81 ^ state.w136;
        // w134 absorbs the completed value of w136, which was built through w34, w105 and a final
        // mask by w2.
        state.w134 = state.w136 ^ state.w134;
        state.w97 = state.w135 & ~state.w97;
        state.w97 = state.w56 ^ state.w97;
        state.w15 = state.w97 ^ state.w15;
        // w97 = w135 AND NOT w10, so w135 AND NOT w97 equals w135 AND w10. For w135 = 1 and w10 =
        // 1, w97 is 0 and w56 is 1.
        state.w97 = state.w135 & ~state.w10;
        state.w56 = state.w135 & ~state.w97;
        state.w56 = state.w34 & ~state.w56;
        state.w56 = state.w105 | state.w56;
        state.w56 = state.w128 ^ state.w56;
        state.w56 = state.w2 & ~state.w56;
        state.w1 = state.w97 ^ state.w1;
        state.w1 = state.w105 | state.w1;
        state.w1 = state.w166 ^ state.w1;
        state.w1 = state.w2 & state.w1;
        state.w1 = state.w142 ^ state.w1;
        // w39 absorbs w1 and leads the next block together with w31, w47 and w7.
        state.w39 = state.w1 ^ state.w39;
        // In this block w89 is combined through AND, AND NOT or OR with an intermediate before
        // that intermediate is XORed into a result word. This picks, bit by bit, which positions
        // keep the term.
        state.w1 = state.w39 & state.w31;
        state.w142 = state.w47 & state.w1;
        state.w142 = state.w39 ^ state.w142;
        state.w142 = state.w89 & ~state.w142;
        state.w166 = state.w47 & state.w1;
        state.w128 = state.w47 & ~state.w39;
        state.w128 = state.w31 ^ state.w128;
        state.w128 = state.w128 | state.w89;
        state.w136 = state.w39 & state.w7;
        state.w81 = state.w7 & ~state.w136;
        state.w186 = state.w39 ^ state.w186;
        state.w100 = state.w47 & ~state.w39;
        state.w171 = state.w39 & ~state.w7;
        state.w167 = state.w31 ^ state.w39;
        state.w144 = state.w47 & ~state.w167;
        state.w144 = state.w31 ^ state.w144;
        state.w144 = state.w89 & state.w144;
        state.w144 = state.w39 ^ state.w144;
        state.w82 = state.w47 & ~state.w167;
        state.w82 = state.w1 ^ state.w82;
        state.w82 = state.w82 & ~state.w89;
        state.w181 = state.w47 & state.w167;
        state.w168 = state.w47 & state.w167;
        state.w74 = state.w167 ^ state.w74;
        state.w74 = state.w74 & ~state.w89;
        state.w165 = state.w47 & ~state.w167;
        // w176 and w113 are the steps here that bring w15 into this block.
        state.w176 = state.w39 & state.w15;
        state.w182 = state.w31 | state.w39;
        state.w100 = state.w182 ^ state.w100;
        state.w111 = state.w100 | state.w89;
        state.w111 = state.w168 ^ state.w111;
        state.w142 = state.w100 ^ state.w142;
        state.w182 = state.w47 & ~state.w182;
        state.w182 = state.w1 ^ state.w182;
        state.w74 = state.w182 ^ state.w74;
        state.w182 = state.w89 & state.w182;
        state.w1 = state.w7 & ~state.w39;
        state.w100 = state.w31 & ~state.w39;
        state.w181 = state.w100 ^ state.w181;
        state.w128 = state.w181 ^ state.w128;
        state.w181 = state.w100 | state.w89;
        state.w178 = state.w47 & ~state.w100;
        state.w174 = state.w100 ^ state.w174;
        state.w99 = state.w174 & ~state.w89;
        state.w99 = state.w186 ^ state.w99;
        state.w174 = state.w174 & ~state.w89;
        state.w174 = state.w31 ^ state.w174;
        // w100 held w31 AND NOT w39 while w181, w178 and w174 read it. It now widens to that OR
        // w39, which equals w31 OR w39.
        state.w100 = state.w100 | state.w39;
        state.w163 = state.w47 & state.w100;
        state.w163 = state.w163 & ~state.w89;
        state.w165 = state.w100 ^ state.w165;
        state.w165 = state.w89 & state.w165;
        state.w165 = state.w168 ^ state.w165;
        state.w168 = state.w47 & state.w100;
        state.w168 = state.w100 ^ state.w168;
        state.w168 = state.w168 & ~state.w89;
        state.w168 = state.w186 ^ state.w168;
        state.w186 = state.w39 | state.w7;
        state.w100 = state.w186 & ~state.w7;
        state.w113 = state.w15 | state.w100;
        state.w155 = state.w39 & ~state.w31;
        state.w166 = state.w155 ^ state.w166;
        state.w182 = state.w166 ^ state.w182;
        state.w166 = state.w166 & ~state.w89;
        state.w166 = state.w39 ^ state.w166;
        state.w178 = state.w155 ^ state.w178;
        state.w181 = state.w178 ^ state.w181;
        state.w178 = state.w47 & state.w155;
        state.w178 = state.w167 ^ state.w178;
        state.w163 = state.w178 ^ state.w163;
        state.w64 = state.w155 ^ state.w64;
        state.w178 = state.w64 & ~state.w89;
        state.w178 = state.w155 ^ state.w178;
        state.w64 = state.w64 & ~state.w89;
        state.w64 = state.w47 ^ state.w64;
        state.w155 = state.w39 ^ state.w7;
        // Work returns to the w26, w34 and w105 words. w60 and w56 are completed here, and then
        // w56 takes XOR with w33.
        state.w167 = state.w26 & state.w97;
        state.w60 = state.w167 ^ state.w60;
        state.w60 = state.w60 & ~state.w105;
        state.w167 = state.w34 & ~state.w97;
        state.w167 = state.w122 ^ state.w167;
        state.w60 = state.w167 ^ state.w60;
        state.w56 = state.w60 ^ state.w56;
        state.w56 = state.w56 ^ state.w33;
        state.w97 = state.w26 & ~state.w97;
        state.w97 = state.w114 ^ state.w97;
        state.w114 = state.w34 & ~state.w97;
        state.w114 = state.w52 ^ state.w114;
        state.w148 = state.w114 ^ state.w148;
        state.w148 = state.w2 & ~state.w148;
        state.w97 = state.w34 & state.w97;
        state.w97 = state.w138 ^ state.w97;
        state.w102 = state.w97 ^ state.w102;
        state.w148 = state.w102 ^ state.w148;
        state.w45 = state.w148 ^ state.w45;
        // w148 and w102 both receive w7 AND w45, after their earlier values were folded, through
        // w148, into w45.
        state.w148 = state.w7 & state.w45;
        state.w102 = state.w7 & state.w45;
        state.w127 = state.w45 & ~state.w127;
        state.w19 = state.w91 ^ state.w19;
        state.w184 = state.w19 ^ state.w184;
        state.w183 = state.w91 ^ state.w183;
        state.w44 = state.w183 ^ state.w44;
        state.w49 = state.w44 ^ state.w49;
        state.w44 = state.w33 & ~state.w91;
        state.w44 = state.w154 ^ state.w44;
        state.w44 = state.w44 & ~state.w51;
        state.w44 = state.w72 ^ state.w44;
        state.w44 = state.w123 & ~state.w44;
        state.w44 = state.w49 ^ state.w44;
        state.w20 = state.w44 ^ state.w20;
        // (w4 OR w20) AND NOT w4 equals w20 AND NOT w4. For w4 = 0 and w20 = 1 the result is 1,
        // and wherever w4 is 1 the result is 0.
        state.w44 = state.w4 | state.w20;
        state.w44 = state.w44 & ~state.w4;
        // w49, w72, w154 and w183 all start as w36 OR w44, and each is then combined with a
        // different term. w140 and w12 in this group are read but never assigned in this method.
        state.w49 = state.w36 | state.w44;
        state.w49 = state.w4 ^ state.w49;
        state.w72 = state.w36 | state.w44;
        state.w154 = state.w36 | state.w44;
        state.w183 = state.w36 | state.w44;
        state.w19 = state.w4 & ~state.w20;
        state.w19 = state.w19 & ~state.w36;
        state.w19 = state.w44 ^ state.w19;
        state.w19 = state.w140 & ~state.w19;
        state.w44 = state.w20 & state.w4;
        state.w97 = state.w4 & ~state.w44;
        state.w138 = state.w36 | state.w97;
        state.w138 = state.w44 ^ state.w138;
        state.w44 = state.w20 & ~state.w4;
        state.w72 = state.w44 ^ state.w72;
        state.w72 = state.w140 & ~state.w72;
        state.w114 = state.w44 & ~state.w36;
        state.w114 = state.w140 & ~state.w114;
        state.w44 = state.w44 & ~state.w36;
        state.w44 = state.w97 ^ state.w44;
        state.w72 = state.w44 ^ state.w72;
        state.w114 = state.w44 ^ state.w114;
        state.w44 = state.w140 & state.w20;
        state.w97 = state.w20 ^ state.w4;
        state.w154 = state.w97 ^ state.w154;
        state.w44 = state.w154 ^ state.w44;
        state.w154 = state.w140 & state.w97;
        state.w154 = state.w49 ^ state.w154;
        state.w154 = state.w154 & state.w12;
        state.w49 = state.w36 | state.w97;
        state.w49 = state.w20 ^ state.w49;
        state.w19 = state.w49 ^ state.w19;
        state.w154 = state.w19 ^ state.w154;
        // w19 takes w124 AND NOT w154 before the next step narrows w154 to w154 AND NOT w124, so
        // both halves come from the same w154.
        state.w19 = state.w124 & ~state.w154;
        state.w154 = state.w154 & ~state.w124;
        state.w49 = state.w36 | state.w97;
        state.w49 = state.w4 ^ state.w49;
        state.w52 = state.w140 & ~state.w49;
        state.w52 = state.w183 ^ state.w52;
        state.w52 = state.w12 & state.w52;
        state.w52 = state.w72 ^ state.w52;
        state.w19 = state.w52 ^ state.w19;
        // w63 absorbs w19. The next eight step pairs each AND w63 with a word, or with its
        // complement, and XOR in another word. These pairs set w178, w142, w99, w174, w82, w111,
        // w182 and w64.
        state.w63 = state.w19 ^ state.w63;
        state.w178 = state.w63 & state.w178;
        state.w178 = state.w166 ^ state.w178;
        state.w142 = state.w63 & state.w142;
        state.w142 = state.w181 ^ state.w142;
        state.w99 = state.w63 & ~state.w99;
        state.w99 = state.w168 ^ state.w99;
        state.w174 = state.w63 & ~state.w174;
        state.w174 = state.w163 ^ state.w174;
        state.w82 = state.w63 & ~state.w82;
        state.w82 = state.w74 ^ state.w82;
        state.w111 = state.w63 & state.w111;
        state.w111 = state.w165 ^ state.w111;
        state.w182 = state.w63 & ~state.w182;
        state.w182 = state.w128 ^ state.w182;
        state.w64 = state.w63 & state.w64;
        state.w64 = state.w144 ^ state.w64;
        state.w154 = state.w52 ^ state.w154;
        state.w53 = state.w154 ^ state.w53;
        state.w49 = state.w140 & ~state.w49;
        state.w49 = state.w4 ^ state.w49;
        state.w49 = state.w12 & ~state.w49;
        state.w49 = state.w44 ^ state.w49;
        state.w97 = state.w140 & state.w97;
        state.w97 = state.w138 ^ state.w97;
        state.w97 = state.w12 & state.w97;
        state.w97 = state.w114 ^ state.w97;
        state.w114 = state.w124 & ~state.w97;
        state.w114 = state.w49 ^ state.w114;
        // w11 absorbs w114. The following steps pair w11 with w41 and mask the results with w134.
        state.w11 = state.w114 ^ state.w11;
        state.w114 = state.w11 & ~state.w41;
        state.w114 = state.w41 ^ state.w114;
        state.w138 = state.w11 & state.w41;
        state.w44 = state.w11 & state.w41;
        state.w44 = state.w41 ^ state.w44;
        state.w154 = state.w44 & ~state.w134;
        state.w154 = state.w138 ^ state.w154;
        state.w44 = state.w44 & ~state.w134;
        state.w138 = state.w11 & ~state.w41;
        state.w97 = state.w97 & ~state.w124;
        state.w97 = state.w49 ^ state.w97;
        // w97 takes XOR with w123 and then forms pairs with w83. Since w168 = w83 AND NOT w97, w83
        // AND NOT w168 equals w83 AND w97; for w83 = w97 = 1, w168 is 0 and w181 is 1.
        state.w97 = state.w97 ^ state.w123;
        state.w49 = state.w97 & ~state.w83;
        state.w52 = state.w49 | state.w83;
        state.w144 = state.w97 | state.w83;
        state.w128 = state.w67 | state.w144;
        state.w165 = state.w67 | state.w144;
        state.w74 = state.w97 ^ state.w83;
        state.w163 = state.w83 & state.w97;
        state.w168 = state.w83 & ~state.w97;
        state.w165 = state.w168 ^ state.w165;
        state.w181 = state.w83 & ~state.w168;
        state.w166 = state.w33 & state.w91;
        state.w166 = state.w158 ^ state.w166;
        state.w125 = state.w166 ^ state.w125;
        state.w125 = state.w125 & ~state.w51;
        state.w125 = state.w184 ^ state.w125;
        state.w125 = state.w123 & state.w125;
        state.w125 = state.w185 ^ state.w125;
        // w132 absorbs w125 and drives a long stretch of steps, often masked by w30, w38, w36 or
        // w187.
        state.w132 = state.w125 ^ state.w132;
        // w125 = w0 XOR the new w132. w0 keeps its entry value until a later step rewrites it from
        // w132 and w27.
        state.w125 = state.w0 ^ state.w132;
        state.w185 = state.w36 | state.w132;
        state.w184 = state.w132 & ~state.w48;
        state.w184 = state.w141 ^ state.w184;
        state.w184 = state.w30 | state.w184;
        state.w166 = state.w104 & ~state.w132;
        state.w166 = state.w187 ^ state.w166;
        state.w166 = state.w30 | state.w166;
        state.w156 = state.w132 & ~state.w156;
        state.w156 = state.w3 ^ state.w156;
        state.w184 = state.w156 ^ state.w184;
        state.w156 = state.w132 & state.w14;
        state.w156 = state.w18 ^ state.w156;
        state.w156 = state.w30 | state.w156;
        state.w156 = state.w125 ^ state.w156;
        state.w141 = state.w132 & ~state.w141;
        state.w141 = state.w48 ^ state.w141;
        state.w141 = state.w30 | state.w141;
        state.w48 = state.w132 & state.w104;
        state.w48 = state.w104 ^ state.w48;
        state.w125 = state.w48 & ~state.w30;
        state.w125 = state.w48 ^ state.w125;
        state.w125 = state.w125 | state.w38;
        state.w48 = state.w132 & ~state.w93;
        state.w18 = state.w108 & state.w48;
        state.w3 = state.w48 ^ state.w108;
        state.w3 = state.w3 & state.w36;
        state.w3 = state.w3 & ~state.w187;
        state.w158 = state.w48 & state.w36;
        state.w162 = state.w132 & ~state.w162;
        state.w162 = state.w137 ^ state.w162;
        state.w17 = state.w162 ^ state.w17;
        state.w125 = state.w17 ^ state.w125;
        state.w112 = state.w125 ^ state.w112;
        // w125 is reassigned to w41 XOR the just-updated w112. The block that follows pairs w112,
        // w41 and w11 and masks most results with w134.
        state.w125 = state.w41 ^ state.w112;
        state.w17 = state.w125 ^ state.w11;
        state.w17 = state.w17 | state.w134;
        state.w162 = state.w11 & ~state.w125;
        state.w137 = state.w11 & ~state.w125;
        state.w137 = state.w125 ^ state.w137;
        state.w137 = state.w137 | state.w134;
        state.w19 = state.w112 & ~state.w41;
        state.w138 = state.w19 ^ state.w138;
        state.w138 = state.w134 & state.w138;
        state.w138 = state.w114 ^ state.w138;
        state.w72 = state.w112 & ~state.w19;
        state.w72 = state.w11 & ~state.w72;
        state.w72 = state.w19 ^ state.w72;
        state.w72 = state.w72 | state.w134;
        state.w183 = state.w11 & state.w19;
        state.w183 = state.w183 & ~state.w134;
        state.w60 = state.w19 & ~state.w134;
        state.w60 = state.w11 ^ state.w60;
        state.w167 = state.w19 ^ state.w11;
        state.w122 = state.w167 | state.w134;
        state.w122 = state.w114 ^ state.w122;
        state.w114 = state.w11 & ~state.w19;
        state.w114 = state.w125 ^ state.w114;
        // w125 must take w114 OR w134 before w114 itself is replaced by w114 XOR w134.
        state.w125 = state.w114 | state.w134;
        state.w114 = state.w114 ^ state.w134;
        state.w8 = state.w41 & ~state.w112;
        state.w162 = state.w8 ^ state.w162;
        state.w44 = state.w162 ^ state.w44;
        state.w162 = state.w112 | state.w8;
        state.w85 = state.w11 & state.w162;
        state.w85 = state.w8 ^ state.w85;
        state.w179 = state.w134 & state.w162;
        state.w179 = state.w167 ^ state.w179;
        state.w167 = state.w11 & state.w162;
        state.w167 = state.w19 ^ state.w167;
        state.w167 = state.w167 ^ state.w134;
        state.w160 = state.w11 & state.w162;
        state.w160 = state.w112 ^ state.w160;
        state.w160 = state.w160 | state.w134;
        state.w8 = state.w11 & state.w8;
        state.w8 = state.w19 ^ state.w8;
        state.w160 = state.w8 ^ state.w160;
        // w8 receives w11 AND w112 twice, because the step between them consumes the first copy
        // into w72.
        state.w8 = state.w11 & state.w112;
        state.w72 = state.w8 ^ state.w72;
        state.w8 = state.w11 & state.w112;
        state.w19 = state.w41 & state.w112;
        state.w8 = state.w19 ^ state.w8;
        state.w137 = state.w8 ^ state.w137;
        state.w19 = state.w19 ^ state.w11;
        state.w125 = state.w19 ^ state.w125;
        state.w19 = state.w112 | state.w41;
        state.w19 = state.w11 & ~state.w19;
        state.w19 = state.w162 ^ state.w19;
        state.w19 = state.w19 & ~state.w134;
        state.w19 = state.w85 ^ state.w19;
        state.w96 = state.w132 & ~state.w96;
        state.w96 = state.w98 ^ state.w96;
        state.w96 = state.w96 & ~state.w30;
        // w98 = w93 XOR w132. Here w108 and w162 are combined and masked by w36 and w187 into w8,
        // w153, w133, w3 and w150.
        state.w98 = state.w93 ^ state.w132;
        state.w158 = state.w98 ^ state.w158;
        state.w158 = state.w187 | state.w158;
        state.w85 = state.w108 & state.w132;
        state.w162 = state.w93 & state.w132;
        state.w85 = state.w162 ^ state.w85;
        state.w85 = state.w36 | state.w85;
        state.w8 = state.w108 & ~state.w162;
        state.w8 = state.w162 ^ state.w8;
        state.w8 = state.w8 & ~state.w187;
        state.w153 = state.w108 & ~state.w162;
        state.w153 = state.w48 ^ state.w153;
        state.w153 = state.w153 & ~state.w36;
        state.w133 = state.w108 & ~state.w162;
        state.w133 = state.w132 ^ state.w133;
        state.w153 = state.w133 ^ state.w153;
        state.w3 = state.w153 ^ state.w3;
        state.w3 = state.w140 | state.w3;
        state.w153 = state.w108 & state.w162;
        state.w153 = state.w48 ^ state.w153;
        state.w153 = state.w153 & ~state.w36;
        state.w133 = state.w132 & ~state.w162;
        state.w133 = state.w108 & ~state.w133;
        state.w150 = state.w108 & state.w162;
        state.w150 = state.w36 | state.w150;
        state.w150 = state.w98 ^ state.w150;
        state.w8 = state.w150 ^ state.w8;
        state.w3 = state.w8 ^ state.w3;
        // w117 absorbs w3. It then selects over the words derived from w83 and w97, with w67 as a
        // per-bit OR or AND NOT mask.
        state.w117 = state.w3 ^ state.w117;
        state.w52 = state.w117 & state.w52;
        state.w52 = state.w168 ^ state.w52;
        state.w52 = state.w67 | state.w52;
        state.w3 = state.w117 & ~state.w168;
        state.w3 = state.w168 ^ state.w3;
        state.w8 = state.w67 | state.w3;
        state.w150 = state.w117 & ~state.w168;
        state.w98 = state.w117 & state.w168;
        state.w98 = state.w83 ^ state.w98;
        state.w72 = state.w117 & state.w72;
        state.w72 = state.w125 ^ state.w72;
        state.w125 = state.w117 & state.w97;
        state.w125 = state.w74 ^ state.w125;
        state.w146 = state.w67 | state.w125;
        state.w126 = state.w67 | state.w125;
        state.w65 = state.w117 & state.w74;
        state.w128 = state.w65 ^ state.w128;
        state.w65 = state.w117 & state.w49;
        state.w143 = state.w117 & state.w97;
        state.w143 = state.w143 & ~state.w67;
        state.w143 = state.w98 ^ state.w143;
        state.w17 = state.w117 & ~state.w17;
        state.w17 = state.w60 ^ state.w17;
        state.w17 = state.w161 & state.w17;
        state.w49 = state.w49 ^ state.w117;
        state.w49 = state.w67 | state.w49;
        state.w49 = state.w3 ^ state.w49;
        state.w3 = state.w117 & state.w168;
        state.w3 = state.w168 ^ state.w3;
        state.w3 = state.w3 & ~state.w67;
        state.w60 = state.w67 & ~state.w117;
        state.w168 = state.w117 & state.w168;
        state.w168 = state.w97 ^ state.w168;
        state.w168 = state.w67 | state.w168;
        state.w98 = state.w117 & ~state.w97;
        state.w98 = state.w83 ^ state.w98;
        state.w90 = state.w98 & state.w67;
        state.w90 = state.w125 ^ state.w90;
        state.w126 = state.w98 ^ state.w126;
        state.w163 = state.w117 & state.w163;
        state.w163 = state.w144 ^ state.w163;
        state.w146 = state.w163 ^ state.w146;
        state.w163 = state.w117 & ~state.w83;
        state.w163 = state.w97 ^ state.w163;
        state.w168 = state.w163 ^ state.w168;
        state.w160 = state.w117 & ~state.w160;
        state.w160 = state.w19 ^ state.w160;
        state.w163 = state.w117 & ~state.w97;
        state.w163 = state.w144 ^ state.w163;
        state.w183 = state.w117 & ~state.w183;
        state.w183 = state.w114 ^ state.w183;
        state.w17 = state.w183 ^ state.w17;
        state.w14 = state.w17 ^ state.w14;
        state.w17 = state.w117 & ~state.w74;
        state.w17 = state.w181 ^ state.w17;
        state.w17 = state.w67 | state.w17;
        state.w17 = state.w163 ^ state.w17;
        state.w163 = state.w117 & state.w97;
        state.w163 = state.w97 ^ state.w163;
        state.w8 = state.w163 ^ state.w8;
        state.w167 = state.w167 | state.w117;
        state.w167 = state.w19 ^ state.w167;
        state.w137 = state.w117 & ~state.w137;
        state.w137 = state.w138 ^ state.w137;
        state.w137 = state.w137 & state.w161;
        state.w137 = state.w72 ^ state.w137;
        // w105 absorbs the result of a chain that w161 masks through AND.
        state.w105 = state.w137 ^ state.w105;
        state.w44 = state.w117 & state.w44;
        state.w44 = state.w154 ^ state.w44;
        state.w44 = state.w161 & ~state.w44;
        state.w44 = state.w160 ^ state.w44;
        // w44 takes XOR with w76, and w160 then holds its complement: each bit where w44 ends as 1
        // is 0 in w160. The same complement step follows for w122 into w167, w124 into w174, w64
        // into w82 and w86 into w178.
        state.w44 = state.w44 ^ state.w76;
        state.w160 = ~state.w44;
        state.w122 = state.w117 & ~state.w122;
        state.w122 = state.w179 ^ state.w122;
        state.w122 = state.w161 & ~state.w122;
        state.w122 = state.w167 ^ state.w122;
        state.w122 = state.w122 ^ state.w36;
        state.w167 = ~state.w122;
        state.w74 = state.w74 ^ state.w117;
        state.w52 = state.w74 ^ state.w52;
        state.w147 = state.w132 & state.w147;
        state.w147 = state.w187 ^ state.w147;
        state.w141 = state.w147 ^ state.w141;
        state.w141 = state.w38 | state.w141;
        state.w147 = state.w108 & state.w132;
        state.w147 = state.w132 ^ state.w147;
        state.w147 = state.w147 & ~state.w36;
        state.w147 = state.w93 ^ state.w147;
        state.w147 = state.w187 | state.w147;
        state.w74 = state.w108 & ~state.w132;
        state.w74 = state.w74 & ~state.w36;
        state.w0 = state.w132 & ~state.w0;
        state.w0 = state.w27 ^ state.w0;
        state.w166 = state.w0 ^ state.w166;
        state.w141 = state.w166 ^ state.w141;
        // w51 absorbs w141. Then w141 and w166 both receive w51 AND NOT w56, and each is combined
        // differently later.
        state.w51 = state.w141 ^ state.w51;
        state.w141 = state.w51 & ~state.w56;
        state.w166 = state.w51 & ~state.w56;
        state.w73 = state.w132 & ~state.w73;
        state.w73 = state.w104 ^ state.w73;
        state.w73 = state.w73 & ~state.w30;
        state.w130 = state.w132 & ~state.w130;
        state.w130 = state.w57 ^ state.w130;
        state.w96 = state.w130 ^ state.w96;
        state.w96 = state.w96 & ~state.w38;
        state.w96 = state.w184 ^ state.w96;
        // w55 absorbs w96 and then selects, through AND or AND NOT, over w174, w64, w178 and w99
        // before each result is folded into its target word.
        state.w55 = state.w96 ^ state.w55;
        state.w174 = state.w55 & ~state.w174;
        state.w174 = state.w182 ^ state.w174;
        state.w124 = state.w174 ^ state.w124;
        state.w174 = ~state.w124;
        state.w64 = state.w55 & state.w64;
        state.w64 = state.w82 ^ state.w64;
        state.w64 = state.w64 ^ state.w187;
        state.w82 = ~state.w64;
        state.w178 = state.w55 & ~state.w178;
        state.w178 = state.w111 ^ state.w178;
        state.w86 = state.w178 ^ state.w86;
        state.w178 = ~state.w86;
        state.w99 = state.w55 & state.w99;
        state.w99 = state.w142 ^ state.w99;
        // w10 absorbs the w99 result. w99 is then reused as scratch for w132 XOR w108.
        state.w10 = state.w99 ^ state.w10;
        state.w99 = state.w132 ^ state.w108;
        state.w85 = state.w99 ^ state.w85;
        state.w99 = state.w93 | state.w132;
        state.w142 = state.w108 & ~state.w99;
        state.w142 = state.w162 ^ state.w142;
        state.w162 = state.w108 & state.w99;
        state.w162 = state.w99 ^ state.w162;
        state.w162 = state.w36 | state.w162;
        state.w162 = state.w142 ^ state.w162;
        state.w18 = state.w99 ^ state.w18;
        state.w18 = state.w18 & ~state.w187;
        state.w18 = state.w162 ^ state.w18;
        state.w162 = state.w108 & ~state.w99;
        state.w162 = state.w93 ^ state.w162;
        state.w162 = state.w162 & ~state.w36;
        state.w162 = state.w180 ^ state.w162;
        state.w158 = state.w162 ^ state.w158;
        state.w162 = state.w108 & ~state.w99;
        state.w162 = state.w48 ^ state.w162;
        state.w162 = state.w162 & state.w36;
        state.w162 = state.w93 ^ state.w162;
        state.w147 = state.w162 ^ state.w147;
        state.w147 = state.w147 | state.w140;
        state.w147 = state.w18 ^ state.w147;
        // w5 absorbs w147. The steps that follow build two-word forms of w5 with w84, w56, w51 and
        // w21.
        state.w5 = state.w147 ^ state.w5;
        state.w147 = state.w5 & ~state.w84;
        state.w18 = state.w5 & ~state.w56;
        // Since w18 = w5 AND NOT w56, w5 AND NOT w18 equals w5 AND w56. For w5 = w56 = 1, w18 is 0
        // and w162 is 1 before the mask by w51.
        state.w162 = state.w5 & ~state.w18;
        state.w162 = state.w51 & ~state.w162;
        state.w166 = state.w18 ^ state.w166;
        state.w48 = state.w18 ^ state.w51;
        state.w180 = state.w51 & state.w18;
        state.w142 = state.w51 & state.w18;
        state.w111 = state.w5 & ~state.w84;
        state.w111 = state.w21 ^ state.w111;
        state.w182 = state.w5 & ~state.w21;
        state.w96 = state.w5 ^ state.w21;
        state.w184 = state.w84 | state.w96;
        state.w130 = state.w96 & ~state.w84;
        state.w57 = state.w84 | state.w96;
        state.w104 = state.w96 & ~state.w84;
        state.w0 = state.w51 & state.w5;
        state.w179 = state.w51 & ~state.w5;
        state.w154 = state.w84 | state.w5;
        state.w154 = state.w96 ^ state.w154;
        // w96 is first w21 OR w5, which goes into w137, and is then narrowed to w5 AND NOT w21 for
        // w72. The earlier w5 XOR w21 form was already used above.
        state.w96 = state.w21 | state.w5;
        state.w137 = state.w84 | state.w96;
        state.w96 = state.w96 & ~state.w21;
        state.w72 = state.w84 | state.w96;
        state.w137 = state.w96 ^ state.w137;
        state.w96 = state.w51 & state.w5;
        state.w138 = state.w51 & ~state.w5;
        state.w19 = state.w56 | state.w5;
        state.w163 = state.w19 ^ state.w51;
        state.w181 = state.w51 & ~state.w19;
        state.w181 = state.w56 ^ state.w181;
        state.w183 = state.w51 & ~state.w19;
        state.w141 = state.w19 ^ state.w141;
        state.w141 = state.w97 & ~state.w141;
        state.w19 = state.w51 & ~state.w5;
        state.w19 = state.w18 ^ state.w19;
        state.w114 = state.w5 & state.w21;
        state.w144 = state.w21 & ~state.w114;
        state.w184 = state.w144 ^ state.w184;
        state.w104 = state.w144 ^ state.w104;
        state.w98 = state.w84 | state.w144;
        state.w98 = state.w144 ^ state.w98;
        state.w139 = state.w114 ^ state.w139;
        state.w114 = state.w56 & ~state.w5;
        state.w144 = state.w51 & ~state.w114;
        state.w162 = state.w114 ^ state.w162;
        state.w96 = state.w114 ^ state.w96;
        state.w142 = state.w114 ^ state.w142;
        state.w125 = state.w114 | state.w5;
        state.w180 = state.w125 ^ state.w180;
        state.w144 = state.w125 ^ state.w144;
        state.w144 = state.w97 & state.w144;
        state.w125 = state.w51 & ~state.w114;
        state.w125 = state.w114 ^ state.w125;
        state.w70 = state.w51 & state.w114;
        state.w70 = state.w18 ^ state.w70;
        state.w138 = state.w114 ^ state.w138;
        state.w157 = state.w114 ^ state.w51;
        state.w88 = state.w51 & state.w5;
        state.w88 = state.w56 ^ state.w88;
        state.w87 = state.w56 ^ state.w5;
        state.w43 = state.w51 & state.w87;
        state.w43 = state.w56 ^ state.w43;
        state.w92 = state.w87 ^ state.w51;
        state.w179 = state.w87 ^ state.w179;
        state.w87 = state.w21 & ~state.w5;
        state.w147 = state.w87 ^ state.w147;
        state.w69 = state.w5 ^ state.w84;
        // w99 was w93 OR w132 and narrows here to w93 AND NOT w132 before w36 absorbs it through
        // OR.
        state.w99 = state.w99 & ~state.w132;
        state.w36 = state.w36 | state.w99;
        state.w36 = state.w133 ^ state.w36;
        state.w36 = state.w36 & ~state.w187;
        state.w133 = state.w108 & ~state.w132;
        state.w133 = state.w132 ^ state.w133;
        state.w153 = state.w133 ^ state.w153;
        state.w36 = state.w153 ^ state.w36;
        state.w36 = state.w36 & ~state.w140;
        state.w36 = state.w158 ^ state.w36;
        // w115 absorbs w36, and w36 is then reused for w89 AND NOT w115. In the w35 steps, (w89
        // AND NOT w115) XOR w89 equals w89 AND w115, which is then masked by w112 and w134.
        state.w115 = state.w36 ^ state.w115;
        state.w36 = state.w89 & ~state.w115;
        state.w158 = state.w89 ^ state.w115;
        state.w153 = state.w115 | state.w89;
        state.w133 = state.w89 & ~state.w115;
        state.w118 = state.w115 | state.w89;
        state.w109 = state.w89 & ~state.w115;
        state.w35 = state.w89 & ~state.w115;
        state.w35 = state.w89 ^ state.w35;
        state.w35 = state.w35 & state.w112;
        state.w35 = state.w134 & ~state.w35;
        state.w78 = state.w132 & ~state.w78;
        state.w78 = state.w27 ^ state.w78;
        state.w73 = state.w78 ^ state.w73;
        state.w73 = state.w73 | state.w38;
        state.w73 = state.w156 ^ state.w73;
        // w29 absorbs w73 and becomes the mask for the next group. In that group w45 and w53 also
        // act as masks over forms of w7, w37 and w71.
        state.w29 = state.w73 ^ state.w29;
        state.w73 = state.w71 & ~state.w29;
        state.w73 = state.w37 ^ state.w73;
        state.w73 = state.w45 | state.w73;
        state.w156 = state.w172 & ~state.w29;
        // (w172 AND NOT w29) XOR w172 equals w172 AND w29; for w172 = 1 and w29 = 1 the first
        // value is 0 and w156 is 1.
        state.w156 = state.w172 ^ state.w156;
        state.w78 = state.w156 & ~state.w45;
        state.w182 = state.w182 & state.w29;
        state.w182 = state.w98 ^ state.w182;
        state.w182 = state.w37 & state.w182;
        state.w27 = state.w29 | state.w71;
        state.w27 = state.w7 ^ state.w27;
        state.w27 = state.w45 & ~state.w27;
        state.w130 = state.w29 & ~state.w130;
        state.w130 = state.w137 ^ state.w130;
        state.w137 = state.w101 & ~state.w29;
        // (w29 OR w37) XOR w37 equals w29 AND NOT w37: for w29 = 1 and w37 = 1 the result is 0.
        state.w151 = state.w29 | state.w37;
        state.w151 = state.w37 ^ state.w151;
        state.w78 = state.w151 ^ state.w78;
        state.w148 = state.w151 ^ state.w148;
        state.w148 = state.w53 & ~state.w148;
        state.w148 = state.w78 ^ state.w148;
        state.w151 = state.w151 & ~state.w45;
        state.w78 = state.w29 | state.w7;
        state.w110 = state.w45 & ~state.w78;
        state.w110 = state.w101 ^ state.w110;
        state.w110 = state.w53 & state.w110;
        state.w13 = state.w45 & ~state.w78;
        state.w13 = state.w137 ^ state.w13;
        state.w110 = state.w13 ^ state.w110;
        state.w78 = state.w45 & ~state.w78;
        state.w78 = state.w37 ^ state.w78;
        state.w78 = state.w53 & ~state.w78;
        state.w68 = state.w29 | state.w68;
        state.w68 = state.w71 ^ state.w68;
        state.w127 = state.w68 ^ state.w127;
        state.w78 = state.w127 ^ state.w78;
        state.w127 = state.w175 ^ state.w29;
        state.w151 = state.w127 ^ state.w151;
        state.w184 = state.w184 & ~state.w29;
        state.w184 = state.w98 ^ state.w184;
        state.w184 = state.w37 & ~state.w184;
        state.w98 = state.w94 & ~state.w29;
        state.w98 = state.w172 ^ state.w98;
        state.w102 = state.w98 ^ state.w102;
        state.w102 = state.w53 & state.w102;
        state.w73 = state.w98 ^ state.w73;
        state.w94 = state.w94 & ~state.w29;
        state.w94 = state.w45 & ~state.w94;
        state.w94 = state.w127 ^ state.w94;
        state.w111 = state.w29 & state.w111;
        state.w111 = state.w69 ^ state.w111;
        state.w69 = state.w45 | state.w29;
        state.w102 = state.w69 ^ state.w102;
        state.w57 = state.w29 | state.w57;
        state.w57 = state.w87 ^ state.w57;
        state.w57 = state.w37 & state.w57;
        state.w57 = state.w111 ^ state.w57;
        state.w87 = state.w29 & state.w87;
        state.w87 = state.w72 ^ state.w87;
        state.w87 = state.w37 & ~state.w87;
        state.w87 = state.w130 ^ state.w87;
        state.w130 = state.w172 & ~state.w29;
        state.w130 = state.w175 ^ state.w130;
        state.w130 = state.w130 & ~state.w45;
        state.w130 = state.w156 ^ state.w130;
        state.w130 = state.w53 & ~state.w130;
        state.w147 = state.w29 & state.w147;
        state.w147 = state.w154 ^ state.w147;
        state.w184 = state.w147 ^ state.w184;
        state.w104 = state.w29 & ~state.w104;
        state.w104 = state.w139 ^ state.w104;
        state.w182 = state.w104 ^ state.w182;
        state.w104 = state.w71 & ~state.w29;
        state.w104 = state.w101 ^ state.w104;
        state.w104 = state.w104 & ~state.w45;
        state.w104 = state.w127 ^ state.w104;
        state.w130 = state.w104 ^ state.w130;
        state.w175 = state.w29 | state.w175;
        state.w175 = state.w71 ^ state.w175;
        state.w27 = state.w175 ^ state.w27;
        state.w27 = state.w53 & ~state.w27;
        state.w27 = state.w151 ^ state.w27;
        // (w7 AND NOT w29) XOR w7 equals w7 AND w29. That value is masked by w45, XORed with w29,
        // masked by w53 and merged with w73.
        state.w151 = state.w7 & ~state.w29;
        state.w151 = state.w7 ^ state.w151;
        state.w151 = state.w151 & ~state.w45;
        state.w151 = state.w29 ^ state.w151;
        state.w151 = state.w53 & state.w151;
        state.w151 = state.w73 ^ state.w151;
        // w172 is read by the earlier steps of this group before these four steps replace it.
        state.w172 = state.w172 & ~state.w29;
        state.w172 = state.w172 & state.w45;
        state.w172 = state.w53 & ~state.w172;
        state.w172 = state.w94 ^ state.w172;
        // w94 = w108 AND (w93 AND NOT w132) feeds both w185 and w74. Their merge is then folded
        // into w23.
        state.w94 = state.w93 & ~state.w132;
        state.w94 = state.w108 & state.w94;
        state.w185 = state.w94 ^ state.w185;
        state.w185 = state.w187 | state.w185;
        state.w185 = state.w99 ^ state.w185;
        state.w185 = state.w185 & ~state.w140;
        state.w74 = state.w94 ^ state.w74;
        state.w74 = state.w187 | state.w74;
        state.w74 = state.w85 ^ state.w74;
        state.w185 = state.w74 ^ state.w185;
        state.w23 = state.w185 ^ state.w23;
        // w91 is masked by w33 as the final step. Nothing later in the call reads it, so the next
        // call sees this value.
        state.w91 = state.w33 & ~state.w91;
    }
}
