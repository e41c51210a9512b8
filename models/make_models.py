"""Writes the small encoder and decoder that the tests and the start's example speak with:
models/enc.onnx and models/dec.onnx, with the inputs and outputs TtsEngine.runInference uses.
Run with Debian's python3-onnx: /usr/bin/python3 models/make_models.py
The encoder embeds each phoneme in 192 channels shifted by the voice and language embeddings and
gives it ceil(8 * scale) frames; the decoder sings one tone a phoneme, 160 samples a frame, its
pitch taken from the phoneme's channels and its loudness from the voice."""
import os
import numpy as np
from onnx import TensorProto, helper, numpy_helper, save

HERE = os.path.dirname(os.path.abspath(__file__))
F, I64 = TensorProto.FLOAT, TensorProto.INT64


def const(name, value):
    return numpy_helper.from_array(np.asarray(value), name)


def model(nodes, inputs, outputs, inits, name):
    graph = helper.make_graph(nodes, name, inputs, outputs, inits)
    m = helper.make_model(graph, opset_imports=[helper.make_opsetid("", 13)])
    m.ir_version = 7
    save(m, os.path.join(HERE, name + ".onnx"))


N = helper.make_node
table = np.random.default_rng(7).uniform(-1, 1, (256, 192)).astype(np.float32)
model([
    N("Gather", ["table", "x"], ["emb"]),                        # [1,T,192]
    N("Transpose", ["emb"], ["emb_t"], perm=[0, 2, 1]),          # [1,192,T]
    N("ReduceMean", ["g"], ["g_mean"], axes=[1, 2], keepdims=1),  # [1,1,1]
    N("Add", ["emb_t", "g_mean"], ["m_p"]),
    N("ReduceMean", ["lang_emb"], ["lang_mean"], axes=[1, 2], keepdims=1),
    N("Mul", ["emb_t", "zero"], ["emb_zero"]),
    N("Add", ["emb_zero", "lang_mean"], ["logs_p"]),
    N("Slice", ["emb_zero", "start0", "end1", "axis1"], ["zero_row"]),  # [1,1,T]
    N("Add", ["zero_row", "one"], ["x_mask"]),
    N("Mul", ["scale", "frames"], ["scaled"]),
    N("Ceil", ["scaled"], ["per_phn"]),
    N("Mul", ["x_mask", "per_phn"], ["w_ceil"]),
    N("ReduceSum", ["w_ceil", "axes12"], ["total"], keepdims=0),
    N("Cast", ["total"], ["y_lengths"], to=I64),
], [helper.make_tensor_value_info("x", I64, [1, "N"]),
    helper.make_tensor_value_info("x_lengths", I64, [1]),
    helper.make_tensor_value_info("g", F, [1, 512, 1]),
    helper.make_tensor_value_info("lang_emb", F, [1, 4, 1]),
    helper.make_tensor_value_info("scale", F, [])],
   [helper.make_tensor_value_info("m_p", F, [1, 192, "N"]),
    helper.make_tensor_value_info("logs_p", F, [1, 192, "N"]),
    helper.make_tensor_value_info("x_mask", F, [1, 1, "N"]),
    helper.make_tensor_value_info("w_ceil", F, [1, 1, "N"]),
    helper.make_tensor_value_info("y_lengths", I64, [1])],
   [const("table", table), const("zero", np.float32(0)), const("one", np.float32(1)),
    const("frames", np.float32(8)), const("axes12", [1, 2]), const("start0", [0]), const("end1", [1]), const("axis1", [1])],
   "enc")

model([
    N("Shape", ["y_mask"], ["frames"]),
    N("Mul", ["frames", "hop"], ["samples"]),
    N("Concat", ["one_one", "samples"], ["sizes"], axis=0),
    N("ReduceMean", ["m_p"], ["m_mean"], axes=[1], keepdims=1),  # [1,1,T]
    N("ReduceMean", ["logs_p"], ["l_mean"], axes=[1], keepdims=1),
    N("Sigmoid", ["m_mean"], ["m_sig"]),
    N("Mul", ["m_sig", "pitch_range"], ["pitch"]),
    N("Add", ["pitch", "l_mean"], ["pitch_l"]),
    N("Add", ["pitch_l", "base_pitch"], ["hz"]),
    N("Mul", ["hz", "x_mask"], ["hz_masked"]),
    N("Resize", ["hz_masked", "", "", "sizes"], ["hz_samples"], mode="nearest",
      coordinate_transformation_mode="asymmetric", nearest_mode="floor"),
    N("Mul", ["hz_samples", "step"], ["dphase"]),
    N("CumSum", ["dphase", "axis2"], ["phase"]),
    N("Sin", ["phase"], ["wave"]),
    N("ReduceMean", ["g"], ["g_mean"], axes=[1, 2], keepdims=1),
    N("Tanh", ["g_mean"], ["g_tanh"]),
    N("Mul", ["g_tanh", "tenth"], ["g_part"]),
    N("Add", ["g_part", "loud"], ["gain"]),
    N("Mul", ["wave", "gain"], ["audio"]),
], [helper.make_tensor_value_info("m_p", F, [1, 192, "T"]),
    helper.make_tensor_value_info("logs_p", F, [1, 192, "T"]),
    helper.make_tensor_value_info("x_mask", F, [1, 1, "T"]),
    helper.make_tensor_value_info("w_ceil", F, [1, 1, "T"]),
    helper.make_tensor_value_info("y_mask", I64, ["L"]),
    helper.make_tensor_value_info("g", F, [1, 512, 1])],
   [helper.make_tensor_value_info("audio", F, [1, 1, "S"])],
   [const("hop", [160]), const("one_one", [1, 1]), const("pitch_range", np.float32(400)),
    const("base_pitch", np.float32(100)), const("step", np.float32(2 * np.pi / 16000)),
    const("axis2", np.int64(2)), const("tenth", np.float32(0.1)), const("loud", np.float32(0.3))],
   "dec")
